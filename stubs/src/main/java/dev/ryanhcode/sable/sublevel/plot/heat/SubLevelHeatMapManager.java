// Stand-in for Sable's SubLevelHeatMapManager: a ship's heat map. It keeps the ship's root block and
// solid (non-air) count as the blocks of its plot come and go. After blocks are removed, step floods
// the ship's solid blocks (6-neighbour) from the root and from each removed block's neighbours,
// merging the floods' labels where they meet; the blocks the root no longer reaches go into
// subLevelSplits with the label of their piece. split then assembles each piece into a ship of its
// own; when the root itself was removed, it first rebuilds the heat map from the largest piece,
// which stays as this ship.
package dev.ryanhcode.sable.sublevel.plot.heat;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import dev.ryanhcode.sable.api.SubLevelAssemblyHelper;
import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayFIFOQueue;
import it.unimi.dsi.fastutil.longs.LongArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;

public class SubLevelHeatMapManager {
    private final ServerSubLevel subLevel;
    /** The blocks to split off, packed, with the label of their piece. */
    private final Long2IntOpenHashMap subLevelSplits = new Long2IntOpenHashMap();
    /** The blocks removed since the last step, packed. */
    private final LongArrayList removed = new LongArrayList();
    private int solidCount;
    @Nullable
    private BlockPos root;

    public SubLevelHeatMapManager(ServerSubLevel subLevel) {
        this.subLevel = subLevel;
    }

    /** A block of the ship's plot changed: a solid block placed is counted (the first becomes the root), one removed is kept for the next step. */
    public void onBlockChanged(BlockPos pos, BlockState oldState, BlockState newState) {
        if (oldState.isAir() && !newState.isAir()) {
            solidCount++;
            if (root == null) {
                root = pos.immutable();
            }
        } else if (!oldState.isAir() && newState.isAir()) {
            solidCount--;
            removed.add(pos.asLong());
        }
    }

    /**
     * Floods from the root (label 0) and from the solid neighbours of the removed blocks (a label
     * each); where two floods meet, the larger label is merged into the smaller in the index list.
     * Blocks whose label does not end at the root's go into subLevelSplits.
     */
    public void step() {
        if (removed.isEmpty() || root == null) {
            removed.clear();
            return;
        }
        ServerLevel level = subLevel.getLevel();
        Long2IntOpenHashMap labels = new Long2IntOpenHashMap();
        IntArrayList indexMap = IntArrayList.of(0);
        LongArrayFIFOQueue queue = new LongArrayFIFOQueue();
        if (!level.getBlockState(root).isAir()) {
            labels.put(root.asLong(), 0);
            queue.enqueue(root.asLong());
        }
        for (long at : removed) {
            for (Direction direction : Direction.values()) {
                long next = BlockPos.of(at).relative(direction).asLong();
                if (solid(level, next) && !labels.containsKey(next)) {
                    labels.put(next, indexMap.size());
                    indexMap.add(indexMap.size());
                    queue.enqueue(next);
                }
            }
        }
        removed.clear();
        while (!queue.isEmpty()) {
            long at = queue.dequeueLong();
            int label = labels.get(at);
            for (Direction direction : Direction.values()) {
                long next = BlockPos.of(at).relative(direction).asLong();
                if (!solid(level, next)) {
                    continue;
                }
                if (!labels.containsKey(next)) {
                    labels.put(next, label);
                    queue.enqueue(next);
                    continue;
                }
                int other = labels.get(next);
                int mine = indexMap.getInt(label);
                int theirs = indexMap.getInt(other);
                if (mine < theirs) {
                    indexMap.set(other, mine);
                } else if (theirs < mine) {
                    indexMap.set(label, theirs);
                }
            }
        }
        labels.forEach((at, label) -> {
            int piece = indexMap.getInt(label);
            if (piece != 0) {
                subLevelSplits.put((long) at, piece);
            }
        });
    }

    private boolean solid(ServerLevel level, long at) {
        BlockPos pos = BlockPos.of(at);
        return subLevel.plotContains(pos.getX() >> 4, pos.getZ() >> 4) && !level.getBlockState(pos).isAir();
    }

    /** Makes each piece in subLevelSplits a ship of its own, standing where it stood. */
    public void split() {
        if (subLevelSplits.isEmpty()) {
            return;
        }
        ServerLevel level = subLevel.getLevel();
        Map<Integer, List<BlockPos>> pieces = new TreeMap<>();
        subLevelSplits.forEach((at, label) -> pieces.computeIfAbsent(label, l -> new ArrayList<>()).add(BlockPos.of(at)));
        subLevelSplits.clear();
        if (level.getBlockState(root).isAir()) {
            // The root was removed: the largest piece stays as this ship, its heat map rebuilt from it.
            List<BlockPos> kept = null;
            for (List<BlockPos> piece : pieces.values()) {
                kept = kept == null || piece.size() > kept.size() ? piece : kept;
            }
            pieces.values().remove(kept);
            rebuildHeatmapFrom(kept);
        }
        for (List<BlockPos> blocks : pieces.values()) {
            BlockPos anchor = blocks.get(0);
            ServerSubLevel piece = SubLevelAssemblyHelper.assembleBlocks(level, anchor, blocks, BoundingBox3i.from(blocks));
            // The piece takes this ship's pose about its anchor, so it stands where it stood.
            Vector3d rotationPoint = new Vector3d(piece.logicalPose().rotationPoint());
            piece.logicalPose().set(subLevel.logicalPose()).rotationPoint().set(rotationPoint);
            subLevel.logicalPose().transformPosition(piece.logicalPose().position().set(anchor.getX() + 0.5, anchor.getY() + 0.5, anchor.getZ() + 0.5));
        }
    }

    /** Starts the heat map again from the first block given, over all the blocks given. */
    private void rebuildHeatmapFrom(List<BlockPos> blocks) {
        root = blocks.isEmpty() ? null : blocks.get(0).immutable();
        solidCount = blocks.size();
        subLevelSplits.clear();
    }
}
