/*
 * Cancels SwayEngine.update at its start whenever WorldRenderInfo.isRendering() is true, so the
 * simulation advances only from calls made outside portal rendering.
 */
package velretix.imm_ptl.core.compat.mixin_render_tweaks;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import velretix.imm_ptl.core.render.context_management.WorldRenderInfo;

// the sway simulation is not updated during portal rendering
@Mixin(targets = "com.github.razorplay01.sway.client.SwayEngine", remap = false)
public class MixinSwayEngine_OncePerFrame {
	@Inject(
		method = "update",
		at = @At("HEAD"),
		cancellable = true
	)
	private static void ip_skipInPortalPass(CallbackInfo ci) {
		// Any update requested while a portal view is drawn is dropped, leaving the sway state as
		// the main pass set it.
		if (WorldRenderInfo.isRendering()) {
			ci.cancel();
		}
	}
}
