/*
 * Adjusts Sable's Rapier pipeline for the ipa_rapier backend, with IPPhysicsBackend as the switch
 * every hook reads. The constructor hook calls decide first, so the later checks in physicsTick,
 * addConstraint and init see a settled backend. With our backend, the bakery is bound to the
 * level, and the world step becomes a chart-only step unless IPFusedPhysicsStep.stepWorld is set.
 * Each new constraint is also handed to IPShipJoints, and link failures in init carry our
 * library's name in both the log and the crash report. With Sable's stock backend, every hook
 * passes through.
 */
package velretix.imm_ptl.core.compat.mixin_sable;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
import com.mojang.logging.LogUtils;

import dev.ryanhcode.sable.api.physics.PhysicsPipelineBody;
import dev.ryanhcode.sable.api.physics.constraint.PhysicsConstraintConfiguration;
import dev.ryanhcode.sable.api.physics.constraint.PhysicsConstraintHandle;
import dev.ryanhcode.sable.physics.impl.rapier.RapierPhysicsPipeline;
import dev.ryanhcode.sable.physics.impl.rapier.collider.RapierVoxelColliderBakery;

import garleto.rapier.RapierExt;

import net.minecraft.CrashReport;
import net.minecraft.server.level.ServerLevel;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import velretix.imm_ptl.core.compat.sable_integration.IPShipJoints;
import velretix.imm_ptl.core.compat.sable_physics.IPFusedPhysicsStep;
import velretix.imm_ptl.core.compat.sable_physics.IPPhysicsBackend;
import velretix.imm_ptl.core.compat.sable_physics.IPRapierColliderBakeryLevel;

/**
 * When ipa_rapier is the physics backend: binds the collider bakery to the level,
 * steps only the charts unless the fused step asks for the world step, tracks the
 * joints that are added, and names our library in link errors.
 */
@Mixin(value = RapierPhysicsPipeline.class, remap = false)
public class MixinSableRapierPipeline_OwnBackend {
	
	@Unique
	private static final Logger ip_LOGGER = LogUtils.getLogger();
	
	@Shadow
	@Final
	private RapierVoxelColliderBakery colliderBakery;
	
	/**
	 * Decides the backend and, with ours, binds the bakery to the level.
	 */
	@Inject(method = "<init>", at = @At("RETURN"), require = 1)
	private void ip_onCreated(ServerLevel level, CallbackInfo ci) {
		// Called on each pipeline's construction, so once for every level that builds a pipeline.
		IPPhysicsBackend.decide();
		
		if (IPPhysicsBackend.isOwnBackendActive()) {
			((IPRapierColliderBakeryLevel) colliderBakery).ip_bindLevel(level);
			ip_LOGGER.info("[IPPhysics] {}: using the ipa_rapier pipeline", level.dimension().location());
		}
		else {
			ip_LOGGER.info("[IPPhysics] {}: using Sable's stock Rapier pipeline", level.dimension().location());
		}
	}
	
	/**
	 * With our backend, only the charts are stepped here, unless the fused step asks
	 * for the world step; Sable's stock backend always steps the world.
	 */
	@WrapOperation(
		method = "physicsTick",
		at = @At(
			value = "INVOKE",
			target = "Ldev/ryanhcode/sable/physics/impl/rapier/Rapier3D;step(JD)V"
		),
		require = 1
	)
	private void ip_stepWorldOnce(long sceneHandle, double timeStep, Operation<Void> original) {
		// The world step runs when the fused step raises stepWorld or when the stock backend is
		// active; only then is the time step used.
		if (IPFusedPhysicsStep.stepWorld || !IPPhysicsBackend.isOwnBackendActive()) {
			original.call(sceneHandle, timeStep);
		}
		else {
			// Only the scene handle is passed; the time step is dropped.
			RapierExt.stepChartOnly(sceneHandle);
		}
	}
	
	@Inject(method = "addConstraint", at = @At("RETURN"), require = 1)
	private <T extends PhysicsConstraintHandle> void ip_trackJoint(
		@Nullable PhysicsPipelineBody bodyA,
		@Nullable PhysicsPipelineBody bodyB,
		PhysicsConstraintConfiguration<T> configuration,
		CallbackInfoReturnable<T> cir
	) {
		// Runs at RETURN, so the handle is available; a null handle is never tracked.
		T constraint = cir.getReturnValue();
		if (constraint != null && IPPhysicsBackend.isOwnBackendActive()) {
			// bodyA and bodyB may be null and are passed on as they are.
			IPShipJoints.track(bodyA, bodyB, constraint);
		}
	}
	
	/**
	 * With our backend, the link error names our library instead of Sable's.
	 */
	@ModifyArg(
		method = "init",
		at = @At(
			value = "INVOKE",
			target = "Lorg/slf4j/Logger;error(Ljava/lang/String;Ljava/lang/Throwable;)V"
		),
		index = 0
	)
	private String ip_linkErrorMessage(String message) {
		// Replaces only the message argument of the error log; the throwable is left as it is.
		return IPPhysicsBackend.isOwnBackendActive() ?
			"Immersive Portals Revamped has failed to link with its ipa_rapier physics library (loaded in place of Sable's). Please report this to Immersive Portals Revamped, not to Sable" :
			message;
	}
	
	@WrapOperation(
		method = "init",
		at = @At(
			value = "INVOKE",
			target = "Lnet/minecraft/CrashReport;forThrowable(Ljava/lang/Throwable;Ljava/lang/String;)Lnet/minecraft/CrashReport;"
		)
	)
	private CrashReport ip_linkErrorCrash(
		Throwable cause,
		String title,
		Operation<CrashReport> original,
		@Local UnsatisfiedLinkError error
	) {
		// The stock backend keeps the original cause and title.
		if (!IPPhysicsBackend.isOwnBackendActive()) {
			return original.call(cause, title);
		}
		// Falls back to the local UnsatisfiedLinkError when the given cause is null, so the report
		// carries the link error itself.
		return original.call(
			cause != null ? cause : error,
			"Immersive Portals Revamped linking with its ipa_rapier physics library"
		);
	}
}
