/*
 * Adapts the client's handle grabbing so it can act on handles seen through a portal, with
 * IPHandlePortalsClient holding the state between calls. clientTick calls beforeSweep first,
 * routes its clip and block-state reads through sweepClip and sweptState, and starts the hold in
 * the level from sweptLevel. startHold is bracketed by beforeStartHold and afterHoldReplaced, and
 * its grab center is projected in the hold's level. Each activeTick asks beforeTick whether to
 * stop, wait or run, and stop tells the helper that the hold has ended.
 */
package velretix.imm_ptl.core.compat.mixin_create;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import dev.ryanhcode.sable.ActiveSableCompanion;
import dev.simulated_team.simulated.content.blocks.handle.ClientHandleHandler;
import dev.simulated_team.simulated.util.hold_interaction.BlockHoldInteraction;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import org.joml.Vector3d;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import velretix.imm_ptl.core.compat.sable_integration.IPHandlePortalsClient;

/**
 * Lets the client grab and hold handles seen through a portal: the sweep that finds
 * a handle, the level the hold is started in, and the grab center are all routed
 * through {@link IPHandlePortalsClient}.
 *
 * All edits use {@code require = 0}, so if a target is missing the original method
 * runs unchanged.
 */
@Mixin(value = ClientHandleHandler.class, remap = false)
public class MixinClientHandleHandler_Portals {

	@Inject(
		method = "startHold",
		at = @At("HEAD"),
		require = 0
	)
	private void ip_beforeStartHold(Level level, Player player, BlockPos pos, CallbackInfo ci) {
		// Called before any of startHold runs, with the same level, player and position the hold
		// is started with.
		IPHandlePortalsClient.beforeStartHold(level, player, pos);
	}

	/**
	 * Projects the starting grab center using the hold's level and maps it to where
	 * the player sees it.
	 */
	@WrapOperation(
		method = "startHold",
		at = @At(
			value = "INVOKE",
			target = "Ldev/ryanhcode/sable/ActiveSableCompanion;projectOutOfSubLevel(Lnet/minecraft/world/level/Level;Lorg/joml/Vector3d;)Lorg/joml/Vector3d;"
		),
		require = 0
	)
	private Vector3d ip_startingGrabCenter(
		ActiveSableCompanion helper, Level playerLevel, Vector3d center, Operation<Vector3d> original,
		@Local(argsOnly = true) Level level
	) {
		// The original is called with the method's own level argument, captured through @Local, in
		// place of the playerLevel it would pass. The result is then mapped by
		// startingGrabCenterSeen.
		return IPHandlePortalsClient.startingGrabCenterSeen(original.call(helper, level, center));
	}

	@Inject(
		method = "startHold",
		at = @At(
			value = "INVOKE",
			target = "Ldev/simulated_team/simulated/util/hold_interaction/BlockHoldInteraction;startHold(Lnet/minecraft/world/level/Level;Lnet/minecraft/world/entity/player/Player;Lnet/minecraft/core/BlockPos;)V",
			shift = At.Shift.AFTER
		),
		require = 0
	)
	private void ip_afterHoldReplaced(Level level, Player player, BlockPos pos, CallbackInfo ci) {
		// Runs after the inner BlockHoldInteraction.startHold returns, with the handle position.
		IPHandlePortalsClient.afterHoldReplaced(pos);
	}

	@Inject(method = "stop", at = @At("TAIL"), require = 0)
	private void ip_onStopped(CallbackInfo ci) {
		IPHandlePortalsClient.onStopped();
	}

	@WrapMethod(method = "activeTick", require = 0)
	private boolean ip_activeTick(Level level, LocalPlayer player, Operation<Boolean> original) {
		BlockHoldInteraction self = (BlockHoldInteraction) (Object) this;
		// beforeTick sees the current interaction position and gets a setter so it can move it.
		// STOP returns true and WAIT returns false, both without running the tick; RUN runs the
		// original tick in the level that holdLevel picks.
		return switch (IPHandlePortalsClient.beforeTick(
			self.getInteractionPos(), pos -> ((IPBlockHoldInteractionAccessor) self).ip_setInteractionPos(pos)
		)) {
			case STOP -> true;
			case WAIT -> false;
			case RUN -> original.call(IPHandlePortalsClient.holdLevel(level), player);
		};
	}

	@WrapOperation(
		method = "activeTick",
		at = @At(
			value = "INVOKE",
			target = "Ldev/ryanhcode/sable/ActiveSableCompanion;projectOutOfSubLevel(Lnet/minecraft/world/level/Level;Lorg/joml/Vector3d;)Lorg/joml/Vector3d;"
		),
		require = 0
	)
	private Vector3d ip_grabCenter(
		ActiveSableCompanion helper, Level level, Vector3d center, Operation<Vector3d> original
	) {
		// Unlike startHold, this keeps the level the original passes and only maps the projected
		// center.
		return IPHandlePortalsClient.grabCenterSeen(original.call(helper, level, center));
	}

	@Inject(method = "clientTick", at = @At("HEAD"), require = 0)
	private void ip_beforeSweep(Level level, LocalPlayer player, CallbackInfo ci) {
		IPHandlePortalsClient.beforeSweep();
	}

	@WrapOperation(
		method = "clientTick",
		at = @At(
			value = "INVOKE",
			target = "Lnet/minecraft/world/level/Level;clip(Lnet/minecraft/world/level/ClipContext;)Lnet/minecraft/world/phys/BlockHitResult;"
		),
		require = 0
	)
	private BlockHitResult ip_sweepClip(
		Level level, ClipContext context, Operation<BlockHitResult> original
	) {
		// The original clip is passed as a supplier, so the helper decides whether it runs at all.
		return IPHandlePortalsClient.sweepClip(level, context, () -> original.call(level, context));
	}

	@WrapOperation(
		method = "clientTick",
		at = @At(
			value = "INVOKE",
			target = "Lnet/minecraft/world/level/Level;getBlockState(Lnet/minecraft/core/BlockPos;)Lnet/minecraft/world/level/block/state/BlockState;"
		),
		require = 0
	)
	private BlockState ip_sweptState(Level level, BlockPos pos, Operation<BlockState> original) {
		// As with the clip, the original read runs only if sweptState calls the supplier.
		return IPHandlePortalsClient.sweptState(level, pos, () -> original.call(level, pos));
	}

	/**
	 * Starts the hold in the level where the sweep found the handle.
	 */
	@WrapOperation(
		method = "clientTick",
		at = @At(
			value = "INVOKE",
			target = "Ldev/simulated_team/simulated/content/blocks/handle/ClientHandleHandler;startHold(Lnet/minecraft/world/level/Level;Lnet/minecraft/world/entity/player/Player;Lnet/minecraft/core/BlockPos;)V"
		),
		require = 0
	)
	private void ip_sweptHold(
		ClientHandleHandler self, Level level, Player player, BlockPos pos,
		Operation<Void> original
	) {
		// Only the level changes, chosen by sweptLevel from the swept position; the player and
		// position pass through unchanged.
		original.call(self, IPHandlePortalsClient.sweptLevel(level, pos), player, pos);
	}
}
