/*
 * Routes the borehead bearing's mining scan through portals. At the head of updateMiningBlocks the
 * far sides are gathered once, and at return they are reset, so the list lives for one scan only.
 * Each block-state read during the scan looks up the far block for that position and stores it in
 * ip_far. The destroy speed, collision shape and mining registration that follow then use the far
 * level and position. Positions with no far block keep the original behaviour.
 */
package velretix.imm_ptl.core.compat.mixin_create;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.ryanhcode.offroad.content.blocks.borehead_bearing.BoreheadBearingBlockEntity;
import dev.ryanhcode.offroad.handlers.server.MultiMiningSupplier;
import dev.ryanhcode.sable.util.LevelAccelerator;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import velretix.imm_ptl.core.compat.create_integration.IPBoreheadPortals;
import velretix.imm_ptl.core.compat.create_integration.IPFarBlocks;
import velretix.imm_ptl.core.compat.sable_straddle.IPStraddle;

/**
 * Lets the borehead bearing mine blocks it sees through a portal.
 */
@Mixin(value = BoreheadBearingBlockEntity.class, remap = false)
public abstract class MixinBoreheadBearingBlockEntity_Portals {

	/** The far sides this borehead sees across, if any. */
	@Unique
	private List<IPStraddle.FarSide> ip_farSides = List.of();

	/**
	 * The far block for the position being scanned right now, so the block read,
	 * its destroy speed, its collision shape and the mining all use the same block.
	 */
	@Unique
	private @Nullable IPFarBlocks.Far ip_far;

	/**
	 * Gather the far sides once at the start of the scan instead of once per
	 * scanned block.
	 */
	@Inject(method = "updateMiningBlocks", at = @At("HEAD"), require = 0)
	private void ip_findFarSides(CallbackInfo ci) {
		// ip_far is cleared first, so nothing from a previous scan reaches a wrapper that runs
		// before the first block read.
		ip_far = null;
		ip_farSides = IPFarBlocks.farSides((BlockEntity) (Object) this);
	}

	@Inject(method = "updateMiningBlocks", at = @At("RETURN"), require = 0)
	private void ip_forgetFarSides(CallbackInfo ci) {
		ip_far = null;
		// Resetting to the empty list drops the far sides, so any read outside a scan skips the
		// lookup.
		ip_farSides = List.of();
	}

	/**
	 * Looks up the far block for each scanned position and reads its state when
	 * there is one.
	 */
	@WrapOperation(
		method = "updateMiningBlocks", require = 0,
		at = @At(
			value = "INVOKE",
			target = "Ldev/ryanhcode/sable/util/LevelAccelerator;getBlockState(Lnet/minecraft/core/BlockPos;)Lnet/minecraft/world/level/block/state/BlockState;"
		)
	)
	private BlockState ip_readFarBlock(
		LevelAccelerator accelerator, BlockPos pos, Operation<BlockState> original
	) {
		// ip_far is overwritten on every read, so the speed, shape and mining wrappers see the
		// block read most recently. This relies on each position being read before those calls are
		// made for it.
		ip_far = ip_farSides.isEmpty() ? null : IPFarBlocks.far(ip_farSides, pos);
		return ip_far != null ? ip_far.state() : original.call(accelerator, pos);
	}

	@WrapOperation(
		method = "updateMiningBlocks", require = 0,
		at = @At(
			value = "INVOKE",
			target = "Lnet/minecraft/world/level/block/state/BlockState;getDestroySpeed(Lnet/minecraft/world/level/BlockGetter;Lnet/minecraft/core/BlockPos;)F"
		)
	)
	private float ip_farDestroySpeed(
		BlockState state, BlockGetter level, BlockPos pos, Operation<Float> original
	) {
		// A far block's speed is computed in the far level at the far position; the original
		// arguments are used otherwise.
		IPFarBlocks.Far far = ip_far;
		return far != null
			? original.call(state, far.level(), far.pos())
			: original.call(state, level, pos);
	}

	@WrapOperation(
		method = "updateMiningBlocks", require = 0,
		at = @At(
			value = "INVOKE",
			target = "Lnet/minecraft/world/level/block/state/BlockState;getCollisionShape(Lnet/minecraft/world/level/BlockGetter;Lnet/minecraft/core/BlockPos;)Lnet/minecraft/world/phys/shapes/VoxelShape;"
		)
	)
	private VoxelShape ip_farCollisionShape(
		BlockState state, BlockGetter level, BlockPos pos,
		Operation<VoxelShape> original
	) {
		// The collision shape is computed at the far position in the far level, matching the state
		// that ip_readFarBlock returned.
		IPFarBlocks.Far far = ip_far;
		return far != null
			? original.call(state, far.level(), far.pos())
			: original.call(state, level, pos);
	}

	/**
	 * Mine the far block in the level it lives in.
	 */
	@WrapOperation(
		method = "updateMiningBlocks", require = 0,
		at = @At(
			value = "INVOKE",
			target = "Ldev/ryanhcode/offroad/handlers/server/MultiMiningServerManager;addOrRefreshPos(Lnet/minecraft/world/level/Level;Lnet/minecraft/core/BlockPos;Ldev/ryanhcode/offroad/handlers/server/MultiMiningSupplier;)Z"
		)
	)
	private boolean ip_mineInFarLevel(
		Level level, BlockPos pos, MultiMiningSupplier supplier,
		Operation<Boolean> original
	) {
		IPFarBlocks.Far far = ip_far;
		if (far == null) {
			return original.call(level, pos, supplier);
		}
		// When the far block is in the same level, only the position changes and no supplier is
		// marked.
		if (far.level() != level) {
			// the block is in another level, so register this borehead as a supplier there
			IPBoreheadPortals.markFarSupplier(far.level(), ((BlockEntity) (Object) this).getBlockPos());
		}
		// The original registration receives the far level and far position, with the same
		// supplier.
		return original.call(far.level(), far.pos(), supplier);
	}
}
