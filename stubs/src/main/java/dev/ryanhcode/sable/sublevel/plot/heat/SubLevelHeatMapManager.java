// Stand-in for Sable's SubLevelHeatMapManager: a ship's heat map, which Sable floods over the
// ship's solid blocks from a root block to find the pieces that come apart (subLevelSplits) and
// split them off into ships of their own. The stand-in keeps the root and the solid count a
// rebuild gives; Sable's flood and splitting are not rebuilt, so no piece is ever marked to split.
package dev.ryanhcode.sable.sublevel.plot.heat;

import java.util.List;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;

import net.minecraft.core.BlockPos;

import org.jetbrains.annotations.Nullable;

public class SubLevelHeatMapManager {
    private final ServerSubLevel subLevel;
    /** The blocks to split off, packed, with the label of their piece. */
    private final Long2IntOpenHashMap subLevelSplits = new Long2IntOpenHashMap();
    private int solidCount;
    @Nullable
    private BlockPos root;

    public SubLevelHeatMapManager(ServerSubLevel subLevel) {
        this.subLevel = subLevel;
    }

    /** Starts the heat map again from the first block given, over all the blocks given. */
    private void rebuildHeatmapFrom(List<BlockPos> blocks) {
        root = blocks.isEmpty() ? null : blocks.get(0).immutable();
        solidCount = blocks.size();
        subLevelSplits.clear();
    }
}
