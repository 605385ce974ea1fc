/*
 * Patches Sable's heat-map manager at three points around splitting a sublevel into pieces. During
 * step, each merge of two flood labels in the index list relabels every entry that carries the
 * absorbed label. At the head of split, air entries are removed from subLevelSplits and
 * ip_rebuiltInSplit is cleared. rebuildHeatmapFrom sets that flag, and the wrap around
 * assembleBlocks reads it to restore solidCount and to choose the log text. The flag is per split
 * only because the calls run in this order: split head, then any rebuild, then assembly.
 */
package velretix.imm_ptl.core.compat.mixin_sable;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.logging.LogUtils;

import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.plot.heat.SubLevelHeatMapManager;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongIterator;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

import org.slf4j.Logger;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Fixes to the heat-map split.
 * <ul>
 *     <li>When two floods merge, every entry carrying the absorbed label is relabelled,
 *     not just the one being set.</li>
 *     <li>Split entries whose block is air are dropped before the split.</li>
 *     <li>When {@code rebuildHeatmapFrom} ran during the split, the solid count is kept
 *     as it was before the piece was assembled.</li>
 * </ul>
 * Each change falls back to stock when {@code ip_aeronautics.stockSplits} is set.
 */
@Mixin(value = SubLevelHeatMapManager.class, remap = false)
public abstract class MixinSableHeatMap_SplitFixes {
	
	@Unique
	private static final Logger ip_LOGGER = LogUtils.getLogger();
	
	/**
	 * Read once when the class loads, and true only when the system property is "true" ignoring
	 * case, so setting the property later has no effect.
	 */
	@Unique
	private static final boolean ip_STOCK = Boolean.getBoolean("ip_aeronautics.stockSplits");
	
	@Shadow
	@Final
	private ServerSubLevel subLevel;
	
	@Shadow
	@Final
	private Long2IntOpenHashMap subLevelSplits;
	
	@Shadow
	private int solidCount;
	
	/**
	 * Per-instance flag: false from the head of each split, and true once rebuildHeatmapFrom runs.
	 * It is set even in stock mode, so the log can report it.
	 */
	@Unique
	private boolean ip_rebuiltInSplit;
	
	/**
	 * Fragments that touch are the same fragment, whatever they are labelled, so a merge
	 * relabels every entry of the absorbed label.
	 */
	@WrapOperation(
		method = "step",
		at = @At(
			value = "INVOKE",
			target = "Lit/unimi/dsi/fastutil/ints/IntArrayList;set(II)I"
		),
		require = 0
	)
	private int ip_mergeFloodsTransitively(
		IntArrayList indexMap,
		int index,
		int value,
		Operation<Integer> original
	) {
		// In stock mode the single stock set runs unchanged.
		if (ip_STOCK) {
			return original.call(indexMap, index, value);
		}
		// Relabel every entry that shares the absorbed label, not just this one.
		int absorbed = indexMap.getInt(index);
		// Example: with the list [0,1,1,3] and set(2, 0), the absorbed label is 1, so both entries
		// holding 1 become 0, giving [0,0,0,3]; the stock set would give [0,1,0,3]. If absorbed
		// equals value, nothing changes.
		for (int i = 0; i < indexMap.size(); i++) {
			if (indexMap.getInt(i) == absorbed) {
				indexMap.set(i, value);
			}
		}
		// Returns the old value at index, as IntArrayList.set does, so the wrapped call site sees
		// the same result.
		return absorbed;
	}
	
	/**
	 * Drop the split entries whose block is air, so they are never built into ships.
	 */
	@Inject(method = "split", at = @At("HEAD"), require = 0)
	private void ip_dropAirBeforeSplit(CallbackInfo ci) {
		// Cleared before the stock check, so the flag read by the assembly wrap is right in stock
		// mode too.
		ip_rebuiltInSplit = false;
		if (ip_STOCK) {
			return;
		}
		Level level = subLevel.getLevel();
		BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
		// Entries are removed through the key iterator, so the map is never changed behind the
		// loop; each key is decoded into one reused mutable position.
		LongIterator it = subLevelSplits.keySet().iterator();
		while (it.hasNext()) {
			if (level.getBlockState(pos.set(it.nextLong())).isAir()) {
				it.remove();
			}
		}
	}
	
	/**
	 * Notes that the heat map was rebuilt during this split.
	 */
	@Inject(method = "rebuildHeatmapFrom", at = @At("HEAD"), require = 0)
	private void ip_noteRebuild(List<BlockPos> blocks, CallbackInfo ci) {
		ip_rebuiltInSplit = true;
	}
	
	/**
	 * If the heat map was rebuilt during this split, keep the solid count as it was
	 * before the piece was assembled; then log the split.
	 */
	@WrapOperation(
		method = "split",
		at = @At(
			value = "INVOKE",
			target = "Ldev/ryanhcode/sable/api/SubLevelAssemblyHelper;assembleBlocks(Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/core/BlockPos;Ljava/lang/Iterable;Ldev/ryanhcode/sable/companion/math/BoundingBox3ic;)Ldev/ryanhcode/sable/sublevel/ServerSubLevel;"
		),
		require = 0
	)
	private ServerSubLevel ip_keepCountAfterRebuild(
		ServerLevel level,
		BlockPos anchor,
		Iterable<BlockPos> blocks,
		BoundingBox3ic bounds,
		Operation<ServerSubLevel> original
	) {
		// Read before assembly, because assembly may change solidCount.
		int before = solidCount;
		ServerSubLevel piece = original.call(level, anchor, blocks, bounds);
		// The count is restored only when a rebuild happened in this split; otherwise the value
		// left by assembly stays.
		if (ip_rebuiltInSplit && !ip_STOCK) {
			solidCount = before;
		}
		// Count the blocks moved off, for the log.
		int count = 0;
		// The blocks iterable is walked again here, after assembly has been handed it.
		for (BlockPos ignored : blocks) {
			count++;
		}
		// The logged remaining count is solidCount after any restore, and a null piece is logged
		// as "none".
		ip_LOGGER.info(
			"[IPSplit] ship {} split: {} block(s) off as ship {} ({} left{})",
			subLevel.getUniqueId(),
			count,
			piece == null ? "none" : piece.getUniqueId(),
			solidCount,
			ip_rebuiltInSplit ? ", root was lost" : ""
		);
		return piece;
	}
}
