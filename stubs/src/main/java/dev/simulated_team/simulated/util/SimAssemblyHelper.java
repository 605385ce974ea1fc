// Stand-in for Simulated's SimAssemblyHelper: assembling the blocks joined to one block into a new
// ship (they move into a free plot slot of the level's container, the ship's pose puts them back
// where they stood), and disassembling a ship back into its level (every block of the ship's plot
// is set in the world, the given plot block landing on goal and the rest turned about it by the
// rotation; then the ship is removed).
package dev.simulated_team.simulated.util;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import com.simibubi.create.content.contraptions.AssemblyException;

import dev.ryanhcode.sable.api.SubLevelAssemblyHelper;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3d;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Rotation;

import org.jetbrains.annotations.Nullable;

public final class SimAssemblyHelper {
    /** The most blocks one assembly takes. */
    private static final int MAX_BLOCKS = 4096;

    private SimAssemblyHelper() {
    }

    /** The new ship, or null when there is no block at from; the assembler block itself stays. */
    @Nullable
    public static ServerSubLevel assembleFromSingleBlock(ServerLevel level, BlockPos assembler, BlockPos from,
                                                         boolean unused, boolean alsoDiagonals) throws AssemblyException {
        if (level.getBlockState(from).isAir()) {
            return null;
        }
        Set<BlockPos> blocks = new LinkedHashSet<>();
        Deque<BlockPos> open = new ArrayDeque<>(List.of(from.immutable()));
        while (!open.isEmpty()) {
            BlockPos pos = open.poll();
            if (pos.equals(assembler) || level.getBlockState(pos).isAir() || !blocks.add(pos)) {
                continue;
            }
            if (blocks.size() > MAX_BLOCKS) {
                throw new AssemblyException(Component.literal("more than " + MAX_BLOCKS + " blocks"));
            }
            for (Direction direction : Direction.values()) {
                open.add(pos.relative(direction));
            }
        }
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null) {
            container = new ServerSubLevelContainer(level);
        }
        BitSet taken = container.getOccupancy();
        int side = 1 << container.getLogSideLength();
        int slot = taken.nextClearBit(0);
        if (slot >= side * side) {
            throw new AssemblyException(Component.literal("no free plot"));
        }
        int chunks = 1 << container.getLogPlotSize();
        ChunkPos plot = new ChunkPos((container.getOrigin().x() + slot % side) * chunks, (container.getOrigin().y() + slot / side) * chunks);
        SubLevelAssemblyHelper.AssemblyTransform move = new SubLevelAssemblyHelper.AssemblyTransform(from,
            new BlockPos(plot.getMinBlockX() + chunks * 8, from.getY(), plot.getMinBlockZ() + chunks * 8), Rotation.NONE);
        int[] min = {Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE};
        int[] max = {Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE};
        for (BlockPos pos : blocks) {
            BlockPos to = move.apply(pos);
            int[] at = {to.getX(), to.getY(), to.getZ()};
            for (int axis = 0; axis < 3; axis++) {
                min[axis] = Math.min(min[axis], at[axis]);
                max[axis] = Math.max(max[axis], at[axis] + 1);
            }
        }
        BlockPos anchor = move.apply(from);
        Pose3d pose = new Pose3d();
        pose.rotationPoint().set(anchor.getX() + 0.5, anchor.getY() + 0.5, anchor.getZ() + 0.5);
        pose.position().set(from.getX() + 0.5, from.getY() + 0.5, from.getZ() + 0.5);
        ServerSubLevel ship = new ServerSubLevel(level, UUID.randomUUID(), plot, chunks,
            new BoundingBox3d(min[0], min[1], min[2], max[0], max[1], max[2]), pose);
        container.addSubLevel(ship);
        SubLevelAssemblyHelper.moveBlocks(level, move, blocks);
        return ship;
    }

    /** @param dropUnplaceable kept for the caller's signature; the stand-in places every block */
    public static void disassembleSubLevel(ServerLevel level, SubLevel ship, BlockPos plot, BlockPos goal, Rotation rotation,
                                           boolean dropUnplaceable) {
        SubLevelAssemblyHelper.AssemblyTransform move = new SubLevelAssemblyHelper.AssemblyTransform(plot, goal, rotation);
        BoundingBox3ic box = ship.getPlot().getBoundingBox();
        List<BlockPos> blocks = new ArrayList<>();
        for (BlockPos pos : BlockPos.betweenClosed(box.minX(), box.minY(), box.minZ(), box.maxX(), box.maxY(), box.maxZ())) {
            if (!level.getBlockState(pos).isAir()) {
                blocks.add(pos.immutable());
            }
        }
        SubLevelAssemblyHelper.moveBlocks(level, move, blocks);
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container != null) {
            container.removeSubLevel(ship, SubLevelRemovalReason.REMOVED);
        }
    }
}
