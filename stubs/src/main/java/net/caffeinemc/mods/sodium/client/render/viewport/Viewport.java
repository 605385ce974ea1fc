// Stand-in for Sodium's Viewport: the frustum and camera position sections are culled with.
package net.caffeinemc.mods.sodium.client.render.viewport;

import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.world.phys.AABB;

public final class Viewport {
    private final Frustum frustum;
    private final CameraTransform transform;

    public Viewport(Frustum frustum, CameraTransform transform) {
        this.frustum = frustum;
        this.transform = transform;
    }

    public CameraTransform getTransform() {
        return transform;
    }

    public boolean isBoxVisible(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        return frustum.isVisible(new AABB(minX, minY, minZ, maxX, maxY, maxZ));
    }
}
