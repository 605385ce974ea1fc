/*
 * Cancels Colorwheel's submitShadowRenderContext at its start whenever
 * IPPortalViewShadows.drawsEntities(true) returns false, so no shadow context is submitted for
 * that pass.
 */
package velretix.imm_ptl.core.compat.mixin_create;

import dev.djefrey.colorwheel.ClrwlSafeFlwImpl;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import velretix.imm_ptl.core.compat.iris_integration.IPPortalViewShadows;

// Skips submitting the shadow render context when shadows shouldn't draw entities.
@Mixin(value = ClrwlSafeFlwImpl.class, remap = false)
public class MixinColorwheelSafeFlw_PortalViewShadows {
	@Inject(method = "submitShadowRenderContext", at = @At("HEAD"), cancellable = true,
		require = 0, expect = 0)
	private void ip_skipPortalViewShadows(CallbackInfo ci) {
		// Only a false result cancels; otherwise the stock method runs unchanged.
		if (!IPPortalViewShadows.drawsEntities(true)) {
			ci.cancel();
		}
	}
}
