/*
 * Intercepts each read of the shadow renderer's pass flags inside renderShadows and uses
 * IPPortalViewShadows' answer in place of the field's value. The fields themselves are never
 * written, so the pack's settings survive to the next frame and outside portal views.
 */
package velretix.imm_ptl.core.compat.mixin.iris;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;

import net.irisshaders.iris.shadows.ShadowRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

import velretix.imm_ptl.core.compat.iris_integration.IPPortalViewShadows;

/**
 * Lets portal views skip shadow passes as {@link IPPortalViewShadows} decides.
 */
@Mixin(value = ShadowRenderer.class, remap = false)
public class MixinIrisShadowRenderer_PortalViewShadows {
    
    /**
     * Terrain and translucent share drawsTerrain, so the off mode is the only one that withholds
     * both.
     */
    @ModifyExpressionValue(
        method = "renderShadows",
        at = {
            @At(value = "FIELD", target = "Lnet/irisshaders/iris/shadows/ShadowRenderer;shouldRenderTerrain:Z"),
            @At(value = "FIELD", target = "Lnet/irisshaders/iris/shadows/ShadowRenderer;shouldRenderTranslucent:Z")
        }
    )
    private boolean ip_portalViewDrawsTerrain(boolean packDraws) {
        return IPPortalViewShadows.drawsTerrain(packDraws);
    }

    /**
     * The entity, player and block entity flags go through drawsEntities, so they are drawn in
     * portal views only in full mode.
     */
    @ModifyExpressionValue(
        method = "renderShadows",
        at = {
            @At(value = "FIELD", target = "Lnet/irisshaders/iris/shadows/ShadowRenderer;shouldRenderEntities:Z"),
            @At(value = "FIELD", target = "Lnet/irisshaders/iris/shadows/ShadowRenderer;shouldRenderPlayer:Z"),
            @At(value = "FIELD", target = "Lnet/irisshaders/iris/shadows/ShadowRenderer;shouldRenderBlockEntities:Z"),
            @At(value = "FIELD", target = "Lnet/irisshaders/iris/shadows/ShadowRenderer;shouldRenderLightBlockEntities:Z")
        }
    )
    private boolean ip_portalViewDrawsEntities(boolean packDraws) {
        return IPPortalViewShadows.drawsEntities(packDraws);
    }
}
