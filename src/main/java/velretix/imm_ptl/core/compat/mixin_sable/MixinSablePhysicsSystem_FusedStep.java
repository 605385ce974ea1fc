/*
 * Routes Sable's physics system into IPFusedPhysicsStep. At the head of the pipeline tick, the
 * container is offered to collect, and a true result cancels the stock tick so the pipelines are
 * not stepped twice. After Sable has handled a newly added sublevel, the fused step is told about
 * it.
 */
package velretix.imm_ptl.core.compat.mixin_sable;

import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import velretix.imm_ptl.core.compat.sable_physics.IPFusedPhysicsStep;

/**
 * Two hooks on {@link SubLevelPhysicsSystem}, both for the fused physics step.
 */
@Mixin(value = SubLevelPhysicsSystem.class, remap = false)
public class MixinSablePhysicsSystem_FusedStep {
	
	/**
	 * Hand the pipelines to the fused step; Sable's own pipeline tick is skipped when
	 * the fused step takes them.
	 */
	@Inject(method = "tickPipelinePhysics", at = @At("HEAD"), cancellable = true)
	private void ip_collectPipelinePhysics(ServerSubLevelContainer container, CallbackInfo ci) {
		// A false result lets Sable tick the pipelines as usual.
		if (IPFusedPhysicsStep.collect((SubLevelPhysicsSystem) (Object) this, container)) {
			ci.cancel();
		}
	}
	
	/**
	 * Tell the fused step that a sublevel has been added.
	 */
	@Inject(method = "onSubLevelAdded", at = @At("TAIL"))
	private void ip_noteLateShip(SubLevel subLevel, CallbackInfo ci) {
		// Runs at TAIL, so Sable's own handling of the added sublevel has already finished.
		IPFusedPhysicsStep.onSubLevelAdded((SubLevelPhysicsSystem) (Object) this, subLevel);
	}
}
