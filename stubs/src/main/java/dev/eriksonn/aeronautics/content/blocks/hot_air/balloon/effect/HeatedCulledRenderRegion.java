// Stand-in for Aeronautics' HeatedCulledRenderRegion: a region of hot-air balloon overlay drawn
// from its origin; drawing it shows nothing.
package dev.eriksonn.aeronautics.content.blocks.hot_air.balloon.effect;

import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;

public class HeatedCulledRenderRegion {
    @Nullable
    private final Vec3 origin;

    public HeatedCulledRenderRegion(@Nullable Vec3 origin) {
        this.origin = origin;
    }

    @Nullable
    public Vec3 getOrigin() {
        return origin;
    }

    public void render(Matrix4f modelView, Matrix4f projection) {
    }
}
