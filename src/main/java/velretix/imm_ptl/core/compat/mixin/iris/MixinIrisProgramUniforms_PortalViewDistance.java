/*
 * Runs at the head of every ProgramUniforms.update and compares a key for the current portal view
 * distance with the last key this instance saw. On a change it sets the shadowed lastFrame to -1.
 * Each program keeps its own key, so every program notices the change separately.
 */
package velretix.imm_ptl.core.compat.mixin.iris;

import net.irisshaders.iris.compat.dh.DHCompat;
import net.irisshaders.iris.gl.program.ProgramUniforms;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import velretix.imm_ptl.core.compat.dh_integration.IPDhPortalNearClip;
import velretix.imm_ptl.core.render.IPPortalViewDistance;
import velretix.imm_ptl.core.render.context_management.PortalRendering;

/**
 * Per-frame uniforms are only written once per frame. When the portal view distance key
 * changes within a frame, resetting lastFrame makes the next update write them again.
 */
@Mixin(value = ProgramUniforms.class, remap = false)
public class MixinIrisProgramUniforms_PortalViewDistance {
    @Shadow
    int lastFrame;

    @Unique
    private double ip_lastKey = Double.NaN;

    @Inject(method = "update", at = @At("HEAD"))
    private void ip_refreshOnCutChange(CallbackInfo ci) {
        double key = IPPortalViewDistance.uniformKey();
        // Without a cut, portal views with Distant Horizons key on its shader far plane
        if (Double.isNaN(key) && PortalRendering.isRendering() && DHCompat.hasRenderingEnabled()) {
            // The key follows the Distant Horizons shader far plane, so a change in that plane
            // alone also forces the per-frame uniforms to be rewritten.
            key = -1.0E6 - IPDhPortalNearClip.shaderFar(Integer.MAX_VALUE, true);
        }
        if (Double.compare(key, ip_lastKey) != 0) {
            ip_lastKey = key;
            lastFrame = -1;
        }
    }
}
