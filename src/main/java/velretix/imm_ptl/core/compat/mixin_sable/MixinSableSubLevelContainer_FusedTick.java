/*
 * Offers each tick of a server sub-level container to IPFusedPhysicsStep.onContainerTick first;
 * when the fused step handles the tick, the container's own tick is skipped.
 */
package velretix.imm_ptl.core.compat.mixin_sable;

import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import velretix.imm_ptl.core.compat.sable_physics.IPFusedPhysicsStep;

@Mixin(value = ServerSubLevelContainer.class, remap = false)
public class MixinSableSubLevelContainer_FusedTick {
	@Inject(method = "tick", at = @At("HEAD"), cancellable = true)
	private void ip_fusedTick(CallbackInfo ci) {
		if (IPFusedPhysicsStep.onContainerTick((ServerSubLevelContainer) (Object) this)) {
			ci.cancel();
		}
	}
}
