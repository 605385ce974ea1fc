/*
 * Cancels Physics Mod's MainRenderer render and renderAll calls at their start whenever
 * PortalRendering.isRendering() is true, so during that pass they draw nothing and outside it they
 * run unchanged.
 */
package velretix.imm_ptl.core.compat.mixin_physicsmod;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import velretix.imm_ptl.core.render.context_management.PortalRendering;

// Skip the Physics Mod renderer while a portal is being rendered (see PortalRendering.isRendering).
@Mixin(targets = "net.diebuddies.render.MainRenderer", remap = false)
public class MixinPhysicsModMainRenderer {
	/**
	 * require = 0 and expect = 0 let this injection match neither, one or both method names
	 * without failing, so a Physics Mod build lacking either method still loads.
	 */
	@Inject(
		method = {"render", "renderAll"},
		at = @At("HEAD"),
		cancellable = true,
		require = 0, expect = 0
	)
	private void ip_skipDuringPortalRendering(CallbackInfo ci) {
		if (PortalRendering.isRendering()) {
			ci.cancel();
		}
	}
}
