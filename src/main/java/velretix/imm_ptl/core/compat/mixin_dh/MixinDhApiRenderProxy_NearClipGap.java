/*
 * Overrides getNearClipPlaneDistanceInBlocks only during portal rendering; outside it, DH computes
 * its own value.
 */
package velretix.imm_ptl.core.compat.mixin_dh;

import com.seibel.distanthorizons.core.render.DhApiRenderProxy;
import com.seibel.distanthorizons.core.util.RenderUtil;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import velretix.imm_ptl.core.compat.dh_integration.IPDhPortalNearClip;
import velretix.imm_ptl.core.render.context_management.PortalRendering;

/**
 * While a portal view is rendered, reports DH's near clip distance limited by the distance
 * covered in the portal view, so consumers of this value see the same near clip as the terrain.
 */
@Mixin(value = DhApiRenderProxy.class, remap = false)
public class MixinDhApiRenderProxy_NearClipGap {
	
	/** Lower bound of the reported near clip distance. */
	@Unique
	private static final float ip_MIN_NEAR_CLIP = 2f;
	
	@Inject(
		method = "getNearClipPlaneDistanceInBlocks",
		at = @At("HEAD"),
		cancellable = true,
		require = 0
	)
	private void ip_portalViewLodNearClipForShaders(
		float partialTicks, CallbackInfoReturnable<Float> cir
	) {
		if (!PortalRendering.isRendering()) {
			return;
		}
		// Dividing by 1.5 matches the fadeEnd divisor the terrain shader mixin uses when dither
		// fade is on.
		double covered = IPDhPortalNearClip.coveredDistance()
			/ 1.5;
		// For example, with DH's clip at 20 and a covered distance of 12: 12 / 1.5 = 8, min(20, 8)
		// = 8, and max(2, 8) = 8. With a covered distance of 1.5, the value 1 is raised to 2.
		cir.setReturnValue((float) Math.max(
			ip_MIN_NEAR_CLIP,
			Math.min(RenderUtil.getNearClipPlaneInBlocks(), covered)
		));
	}
}
