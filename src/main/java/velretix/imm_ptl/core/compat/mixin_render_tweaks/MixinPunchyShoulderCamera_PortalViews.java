/*
 * Three optional injections into the shoulder camera controller, each acting only while
 * WorldRenderInfo.isRendering() is true; at all other times the controller's results pass through
 * unchanged. With require = 0 the mixin still applies when a target method is absent.
 */
package velretix.imm_ptl.core.compat.mixin_render_tweaks;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import velretix.imm_ptl.core.render.context_management.WorldRenderInfo;

// during portal rendering the camera state is not updated and the local avatar is drawn fully opaque
@Mixin(targets = "punchymoves.client.camera.ShoulderCameraController", remap = false)
public class MixinPunchyShoulderCamera_PortalViews {
	/**
	 * Cancelling at HEAD skips the whole visibility update, so the state set during the main view
	 * carries through the portal passes.
	 */
	@Inject(
		method = "updateLocalAvatarCameraVisibility",
		at = @At("HEAD"),
		cancellable = true,
		require = 0
	)
	private static void ip_keepOwnCameraState(CallbackInfo ci) {
		if (WorldRenderInfo.isRendering()) {
			ci.cancel();
		}
	}
	
	/**
	 * Forcing false means the local avatar is never skipped while portal views are drawn.
	 */
	@Inject(
		method = "shouldSkipLocalAvatarForCameraCollision",
		at = @At("RETURN"),
		cancellable = true,
		require = 0
	)
	private static void ip_drawInPortalViews(CallbackInfoReturnable<Boolean> cir) {
		if (WorldRenderInfo.isRendering()) {
			cir.setReturnValue(false);
		}
	}
	
	/**
	 * 1.0f replaces whatever fade alpha the controller computed.
	 */
	@Inject(
		method = "localAvatarAlpha",
		at = @At("RETURN"),
		cancellable = true,
		require = 0
	)
	private static void ip_opaqueInPortalViews(CallbackInfoReturnable<Float> cir) {
		if (WorldRenderInfo.isRendering()) {
			cir.setReturnValue(1.0f);
		}
	}
}
