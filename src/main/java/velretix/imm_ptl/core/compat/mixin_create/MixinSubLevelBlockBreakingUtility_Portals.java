/*
 * On the server, wraps Sable's findBreakingPos in a search scope opened by
 * IPDrillPortals.beginSearch for the sub level. Inside collectBlocksInBounds, block reads are
 * redirected to IPDrillPortals.searchState, falling back to the local level when it returns null.
 * The far side list returned by beginSearch is handed back to endSearch, so a search started
 * inside another leaves the outer search's far sides in place. On the client, both hooks pass
 * straight through to the original code.
 */
package velretix.imm_ptl.core.compat.mixin_create;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.ryanhcode.sable.neoforge.mixinhelper.compatibility.create.block_breakers.SubLevelBlockBreakingUtility;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.List;
import java.util.function.BiPredicate;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

import velretix.imm_ptl.core.compat.create_integration.IPDrillPortals;
import velretix.imm_ptl.core.compat.sable_straddle.IPStraddle;

/**
 * Lets Sable's block breaking search find blocks on the far sides of portals (server only).
 */
@Mixin(value = SubLevelBlockBreakingUtility.class, remap = false)
public abstract class MixinSubLevelBlockBreakingUtility_Portals {

	/**
	 * Runs the whole search inside an {@link IPDrillPortals} search scope for the sub level,
	 * restoring the previous far sides afterwards. The client runs the original search unchanged.
	 */
	@WrapMethod(method = "findBreakingPos", require = 0)
	private static BlockPos ip_searchFarSides(
		BiPredicate<BlockPos, BlockState> canBreak,
		SubLevel subLevel,
		Level level,
		Vec3 breakingDirection,
		Vec3 itemPos,
		BlockPos fallback,
		Operation<BlockPos> original
	) {
		if (level.isClientSide()) {
			return original.call(
				canBreak, subLevel, level, breakingDirection, itemPos, fallback);
		}
		// beginSearch is given the sub level being searched and returns the far sides that were
		// active before this search.
		List<IPStraddle.FarSide> previous = IPDrillPortals.beginSearch(subLevel);
		try {
			return original.call(
				canBreak, subLevel, level, breakingDirection, itemPos, fallback);
		} finally {
			// endSearch runs even if the original search throws, so the earlier far sides are
			// always restored.
			IPDrillPortals.endSearch(previous);
		}
	}

	/**
	 * Block reads while collecting candidates: the far block from the current search if there is one,
	 * otherwise the local block.
	 */
	@WrapOperation(
		method = "collectBlocksInBounds",
		require = 0,
		at = @At(
			value = "INVOKE",
			target = "Lnet/minecraft/world/level/Level;getBlockState(Lnet/minecraft/core/BlockPos;)Lnet/minecraft/world/level/block/state/BlockState;"
		)
	)
	private static BlockState ip_readFarBlock(
		Level level, BlockPos pos, Operation<BlockState> original
	) {
		// on the client the original read always answers
		BlockState far = level.isClientSide() ? null : IPDrillPortals.searchState(pos);
		// A null from searchState means there is no far block for this position, so the level's
		// own state is read.
		return far != null ? far : original.call(level, pos);
	}
}
