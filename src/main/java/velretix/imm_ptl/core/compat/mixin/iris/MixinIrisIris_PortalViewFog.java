/*
 * Runs at the head of reload, before any shader is transformed again. A flag left from the
 * previous pack cannot outlive a switch to a pack without DoBorderFog.
 */
package velretix.imm_ptl.core.compat.mixin.iris;

import net.irisshaders.iris.Iris;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import velretix.imm_ptl.core.render.IPPortalViewDistance;

/**
 * Clears the patched border fog flag on every Iris reload; the shader transform sets it again
 * when a rebuilt fragment shader carries the patch.
 */
@Mixin(value = Iris.class, remap = false)
public class MixinIrisIris_PortalViewFog {
    @Inject(method = "reload", at = @At("HEAD"))
    private static void ip_resetPatchedBorderFog(CallbackInfo ci) {
        IPPortalViewDistance.packFogPatched = false;
    }
}
