/*
 * Takes the result of the Matrix4fc.mul call inside createShadowFrustum and passes it through
 * IPIrisShadowCull.cropToPortal. The shadow frustum is then built from whatever matrix that
 * returns instead of the plain view-projection product.
 */
package velretix.imm_ptl.core.compat.mixin.iris;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;

import net.irisshaders.iris.shadows.ShadowRenderer;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

import velretix.imm_ptl.core.compat.iris_integration.IPIrisShadowCull;

/** Crops the shadow frustum's view-projection matrix to the portal being rendered. */
@Mixin(value = ShadowRenderer.class, remap = false)
public class MixinIrisShadowRenderer_PortalCull {
    
    @ModifyExpressionValue(
        method = "createShadowFrustum",
        at = @At(
            value = "INVOKE",
            target = "Lorg/joml/Matrix4fc;mul(Lorg/joml/Matrix4fc;Lorg/joml/Matrix4f;)Lorg/joml/Matrix4f;"
        )
    )
    private Matrix4f ip_cropToPortal(Matrix4f viewProjection) {
        return IPIrisShadowCull.cropToPortal(viewProjection);
    }
}
