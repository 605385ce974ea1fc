/*
 * Hooks at the end of two FogRenderer methods, both feeding IPPortalViewDistance. After setupFog
 * it reports the mode, then rewrites the fog range vanilla just set. After setupNoFog it only
 * reports that fog is off.
 */
package velretix.imm_ptl.core.mixin.client.render;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.FogRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import velretix.imm_ptl.core.render.IPPortalViewDistance;

/**
 * Records the fog mode for the portal view distance and pulls terrain fog in to the pass's cut.
 */
@Mixin(FogRenderer.class)
public class MixinFogRenderer_PortalViewDistance {
    /**
     * At TAIL, vanilla has already written the fog start and end to RenderSystem, so they are read
     * back, clamped and written again.
     */
    @Inject(method = "setupFog", at = @At("TAIL"))
    private static void ip_clampFog(
        Camera camera, FogRenderer.FogMode mode, float renderDistance, boolean thickFog, float partialTick, CallbackInfo ci
    ) {
        IPPortalViewDistance.onSetupFog(mode);
        // Start and end each go through their own clamp. Fog set anywhere other than these two
        // methods keeps vanilla's values.
        RenderSystem.setShaderFogStart(IPPortalViewDistance.clampFogStart(RenderSystem.getShaderFogStart()));
        RenderSystem.setShaderFogEnd(IPPortalViewDistance.clampFogEnd(RenderSystem.getShaderFogEnd()));
    }

    /**
     * No range is written here, because with no fog there is nothing to clamp.
     */
    @Inject(method = "setupNoFog", at = @At("TAIL"))
    private static void ip_noFog(CallbackInfo ci) {
        IPPortalViewDistance.onSetupNoFog();
    }
}
