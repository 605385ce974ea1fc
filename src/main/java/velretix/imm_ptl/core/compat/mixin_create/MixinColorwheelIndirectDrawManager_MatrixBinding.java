/*
 * Runs IPColorwheelMatrixBinding.bindOwnMatrices inside Colorwheel's indirect draw manager
 * prepareFrame, right after the ClrwlUniforms.bind call, and passes it the manager itself.
 */
package velretix.imm_ptl.core.compat.mixin_create;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import velretix.imm_ptl.core.compat.create_integration.IPColorwheelMatrixBinding;

// Binds the own matrices right after Colorwheel's uniforms are bound.
@Mixin(targets = "dev.djefrey.colorwheel.indirect.ClrwlIndirectDrawManager", remap = false)
public class MixinColorwheelIndirectDrawManager_MatrixBinding {
	/**
	 * Shift.AFTER puts the hook after bind returns, so the matrices bound here follow Colorwheel's
	 * uniform binding. require = 0 keeps loading working if the call is not found.
	 */
	@Inject(
		method = "prepareFrame",
		at = @At(
			value = "INVOKE",
			target = "Ldev/djefrey/colorwheel/engine/uniform/ClrwlUniforms;bind(Z)V",
			shift = At.Shift.AFTER
		),
		require = 0, expect = 0
	)
	private void ip_bindOwnMatrices(CallbackInfo ci) {
		IPColorwheelMatrixBinding.bindOwnMatrices(this);
	}
}
