/*
 * Re-points a block-breaking kinetic block entity's tick at a block seen through a portal. At the
 * start of each tick ip_far is cleared; after tick assigns breakingPos, this entity's far sides
 * are gathered and the far block for that position is looked up. The block read, destroy speed,
 * crack display and break call inside tick each check ip_far and use the far level and position
 * when it is set, or the original calls when it is not. ip_cracked outlives the tick so that
 * invalidate can clear a crack left on a far block.
 */
package velretix.imm_ptl.core.compat.mixin_create;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.simibubi.create.content.kinetics.base.BlockBreakingKineticBlockEntity;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import velretix.imm_ptl.core.compat.create_integration.IPDrillPortals;
import velretix.imm_ptl.core.compat.create_integration.IPFarBlocks;
import velretix.imm_ptl.core.compat.sable_straddle.IPStraddle;

/**
 * Lets a {@link BlockBreakingKineticBlockEntity} break a block it sees through a
 * portal: the block read, the destroy speed, the crack progress and the break
 * itself are re-pointed at the far block when there is one.
 */
@Mixin(value = BlockBreakingKineticBlockEntity.class, remap = false)
public abstract class MixinBlockBreakingKineticBlockEntity_Portals extends BlockEntity {
	/**
	 * Required only because the mixin extends BlockEntity, which is what gives the far-level break
	 * direct access to the level and worldPosition fields.
	 */
	public MixinBlockBreakingKineticBlockEntity_Portals(
		BlockEntityType<?> type, BlockPos pos, BlockState state
	) {
		super(type, pos, state);
	}

	/**
	 * Shadowed so the injections can read the target position and swap it during a far break, and
	 * so invalidate has an id to clear a far crack with.
	 */
	@Shadow
	protected BlockPos breakingPos;
	@Shadow
	protected int breakerId;

	/**
	 * The far block for {@code breakingPos} in the current tick, or null when the
	 * target is not seen through a portal.
	 */
	@Unique
	private @Nullable IPFarBlocks.Far ip_far;
	/** The far block that last got a crack shown, so it can be cleared. */
	@Unique
	private @Nullable IPFarBlocks.Far ip_cracked;

	/**
	 * The far block must not survive from the previous tick.
	 */
	@Inject(method = "tick", at = @At("HEAD"), require = 0)
	private void ip_forgetFar(CallbackInfo ci) {
		// If tick returns before it assigns breakingPos, the field stays null and every wrapper
		// below falls back to the original call.
		ip_far = null;
	}

	@Inject(
		method = "tick", require = 0,
		// right after the target position is assigned
		at = @At(
			value = "FIELD", opcode = 181, shift = At.Shift.AFTER,
			target = "Lcom/simibubi/create/content/kinetics/base/BlockBreakingKineticBlockEntity;breakingPos:Lnet/minecraft/core/BlockPos;"
		)
	)
	private void ip_findFar(CallbackInfo ci) {
		// An empty side list or a null target gives no far block; otherwise the lookup's result
		// becomes ip_far for the rest of this tick.
		List<IPStraddle.FarSide> sides = IPFarBlocks.farSides(this);
		ip_far = sides.isEmpty() || breakingPos == null
			? null : IPFarBlocks.far(sides, breakingPos);
	}

	/**
	 * Reads the far block's state instead of the one at {@code breakingPos}.
	 */
	@WrapOperation(
		method = "tick", require = 0,
		at = @At(
			value = "INVOKE",
			target = "Lnet/minecraft/world/level/Level;getBlockState(Lnet/minecraft/core/BlockPos;)Lnet/minecraft/world/level/block/state/BlockState;"
		)
	)
	private BlockState ip_readFarBlock(Level level, BlockPos pos, Operation<BlockState> original) {
		// The field is read once into a local, so the choice between far and original is made once
		// for each call.
		IPFarBlocks.Far far = ip_far;
		return far != null ? far.state() : original.call(level, pos);
	}

	@WrapOperation(
		method = "tick", require = 0,
		at = @At(
			value = "INVOKE",
			target = "Lnet/minecraft/world/level/block/state/BlockState;getDestroySpeed(Lnet/minecraft/world/level/BlockGetter;Lnet/minecraft/core/BlockPos;)F"
		)
	)
	private float ip_farDestroySpeed(
		BlockState state, BlockGetter level, BlockPos pos, Operation<Float> original
	) {
		// The original speed computation still runs, but against the far level and far position so
		// that it matches the far state read earlier.
		IPFarBlocks.Far far = ip_far;
		return far != null
			? original.call(state, far.level(), far.pos())
			: original.call(state, level, pos);
	}

	@WrapOperation(
		method = "tick", require = 0,
		at = @At(
			value = "INVOKE",
			target = "Lnet/minecraft/world/level/Level;destroyBlockProgress(ILnet/minecraft/core/BlockPos;I)V"
		)
	)
	private void ip_farProgress(
		Level level, int id, BlockPos pos, int progress, Operation<Void> original
	) {
		IPFarBlocks.Far far = ip_far;
		// Without a far block, the crack is drawn at the local position as usual.
		if (far == null) {
			original.call(level, id, pos, progress);
			return;
		}
		// The crack goes to the far block instead of through this level's destroyBlockProgress.
		// For example, progress 4 sets ip_cracked to the far block, and a later -1 sets it back to
		// null.
		IPDrillPortals.sendProgress(far, id, progress);
		// remember a shown crack so it can be cleared later; a negative progress clears it
		ip_cracked = progress < 0 ? null : far;
	}

	@WrapOperation(
		method = "tick", require = 0,
		at = @At(
			value = "INVOKE",
			target = "Lcom/simibubi/create/content/kinetics/base/BlockBreakingKineticBlockEntity;onBlockBroken(Lnet/minecraft/world/level/block/state/BlockState;)V"
		)
	)
	private void ip_breakInFarLevel(
		BlockBreakingKineticBlockEntity self, BlockState state,
		Operation<Void> original
	) {
		IPFarBlocks.Far far = ip_far;
		if (far == null) {
			original.call(self, state);
			return;
		}
		// The entity's own level and target are saved before being overwritten; swapping the
		// fields is what makes the unchanged onBlockBroken act on the far block.
		Level ownLevel = level;
		BlockPos ownBreakingPos = breakingPos;
		// break in the far level at the far position, then restore this entity's own
		// level and position
		Vec3 previous = IPDrillPortals.beginBreak(ownLevel, worldPosition, far);
		level = far.level();
		breakingPos = far.pos();
		// The finally block restores both fields and passes the value from beginBreak to endBreak
		// even if the break throws, so this entity never keeps the far level.
		try {
			original.call(self, state);
		} finally {
			level = ownLevel;
			breakingPos = ownBreakingPos;
			IPDrillPortals.endBreak(previous);
		}
	}

	/**
	 * Clears a crack still shown on a far block when this entity is invalidated.
	 */
	@Inject(method = "invalidate", at = @At("HEAD"), require = 0)
	private void ip_clearFarCracks(CallbackInfo ci) {
		IPFarBlocks.Far cracked = ip_cracked;
		// The field is cleared before sending, so a second invalidate sends nothing.
		if (cracked != null) {
			ip_cracked = null;
			IPDrillPortals.sendProgress(cracked, breakerId, -1);
		}
	}
}
