/*
 * Accessor onto LevelRenderer. The getters return the renderer's own objects, so changing the
 * returned vector or array elements changes the renderer's state.
 */
package velretix.imm_ptl.core.mixin.client.render;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.culling.Frustum;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;
import org.joml.Vector4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * The level renderer's captured-frustum fields.
 */
@Mixin(LevelRenderer.class)
public interface IPLevelRendererFrustumAccessor {
    @Accessor("capturedFrustum")
    @Nullable
    Frustum ip_getCapturedFrustum();

    @Accessor("capturedFrustum")
    void ip_setCapturedFrustum(@Nullable Frustum frustum);

    @Accessor("frustumPos")
    Vector3d ip_getFrustumPos();

    @Accessor("frustumPoints")
    Vector4f[] ip_getFrustumPoints();
}
