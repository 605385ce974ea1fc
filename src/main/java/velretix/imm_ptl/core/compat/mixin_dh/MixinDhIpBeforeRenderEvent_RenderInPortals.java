/*
 * Decides on every beforeRender call whether to cancel DH's hook. The decision uses
 * IPDhPortalView.ENABLED, whether a portal view is being rendered, whether the portal view
 * distance has a cut, and Iris's shader state.
 */
package velretix.imm_ptl.core.compat.mixin_dh;

import com.seibel.distanthorizons.api.methods.events.sharedParameterObjects.DhApiCancelableEventParam;
import com.seibel.distanthorizons.api.methods.events.sharedParameterObjects.DhApiRenderParam;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import velretix.imm_ptl.core.compat.dh_integration.IPDhPortalView;
import velretix.imm_ptl.core.compat.iris_compatibility.IrisInterface;
import velretix.imm_ptl.core.render.IPPortalViewDistance;
import velretix.imm_ptl.core.render.context_management.PortalRendering;

/**
 * Cancels DH's Immersive Portals before-render hook while a portal view is rendered, so LODs are
 * drawn inside portal views. Not done when the portal view distance has a cut and shaders are off.
 * Targets DH's inner class by its binary name.
 */
@Mixin(targets = "com.seibel.distanthorizons.core.wrapperInterfaces.modAccessor.AbstractImmersivePortalsAccessor$BeforeRenderEvent", remap = false)
public class MixinDhIpBeforeRenderEvent_RenderInPortals {
	
	@Inject(method = "beforeRender", at = @At("HEAD"), cancellable = true, require = 0)
	private void ip_renderLodsInPortalViews(
		DhApiCancelableEventParam<DhApiRenderParam> event, CallbackInfo ci
	) {
		// A cut blocks the cancel only when shaders are off; with shaders on, the cut does not
		// matter here.
		boolean skip = IPPortalViewDistance.hasCut()
			&& !IrisInterface.invoker.isShaders();
		// All three conditions must hold; outside portal rendering, DH's hook always runs.
		if (IPDhPortalView.ENABLED && PortalRendering.isRendering() && !skip) {
			ci.cancel();
		}
	}
}
