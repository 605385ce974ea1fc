// Stand-in for Sable's SubLevelAssemblyHelper: assembling world blocks into a new ship (they move
// into a free plot of the level's container, and the ship's pose puts them back where they stood),
// moving blocks by a transform (every assembly and disassembly goes through moveBlocks), and
// AssemblyTransform, the rigid block move applied while blocks are assembled into (or out of) a
// ship's plot.
package dev.ryanhcode.sable.api;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3d;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public final class SubLevelAssemblyHelper {
    private SubLevelAssemblyHelper() {
    }

    /**
     * Moves the blocks (inside bounds) into a new plot and makes the ship that holds them, posed so
     * they stand where they stood; the anchor block is the ship's rotation point.
     */
    public static ServerSubLevel assembleBlocks(ServerLevel level, BlockPos anchor, Iterable<BlockPos> blocks, BoundingBox3ic bounds) {
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null) {
            container = new ServerSubLevelContainer(level);
        }
        ChunkPos plot = container.freePlot();
        if (plot == null) {
            throw new IllegalStateException("no free plot in " + level.dimension().location());
        }
        int chunks = 1 << container.getLogPlotSize();
        AssemblyTransform move = new AssemblyTransform(new BlockPos(bounds.minX(), 0, bounds.minZ()),
            new BlockPos(plot.getMinBlockX() + 8, 0, plot.getMinBlockZ() + 8), Rotation.NONE);
        BlockPos min = move.apply(new BlockPos(bounds.minX(), bounds.minY(), bounds.minZ()));
        BlockPos max = move.apply(new BlockPos(bounds.maxX(), bounds.maxY(), bounds.maxZ()));
        Pose3d pose = new Pose3d();
        BlockPos plotAnchor = move.apply(anchor);
        pose.rotationPoint().set(plotAnchor.getX() + 0.5, plotAnchor.getY() + 0.5, plotAnchor.getZ() + 0.5);
        pose.position().set(anchor.getX() + 0.5, anchor.getY() + 0.5, anchor.getZ() + 0.5);
        ServerSubLevel ship = new ServerSubLevel(level, UUID.randomUUID(), plot, chunks,
            new BoundingBox3d(min.getX(), min.getY(), min.getZ(), max.getX() + 1, max.getY() + 1, max.getZ() + 1), pose);
        container.addSubLevel(ship);
        moveBlocks(level, move, blocks);
        return ship;
    }

    /**
     * Moves the blocks by the transform: each is set at its new place (quietly), then the old
     * places nothing moved onto are cleared.
     */
    public static void moveBlocks(ServerLevel level, AssemblyTransform transform, Iterable<BlockPos> blocks) {
        Map<BlockPos, BlockState> states = new LinkedHashMap<>();
        for (BlockPos pos : blocks) {
            states.put(pos.immutable(), level.getBlockState(pos));
        }
        Set<BlockPos> targets = new HashSet<>();
        states.forEach((pos, state) -> {
            BlockPos to = transform.apply(pos);
            targets.add(to);
            level.setBlock(to, state, 2);
        });
        for (BlockPos pos : states.keySet()) {
            if (!targets.contains(pos)) {
                level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
            }
        }
    }

    /**
     * Moves the block at {@code origin} to {@code target}, turning everything about the vertical
     * axis by {@code rotation} (clockwise seen from above); block centres map onto block centres.
     */
    public record AssemblyTransform(BlockPos origin, BlockPos target, Rotation rotation) {
        public BlockPos apply(BlockPos pos) {
            int dx = pos.getX() - origin.getX();
            int dz = pos.getZ() - origin.getZ();
            int y = pos.getY() - origin.getY() + target.getY();
            return switch (rotation) {
                case NONE -> new BlockPos(target.getX() + dx, y, target.getZ() + dz);
                case CLOCKWISE_90 -> new BlockPos(target.getX() - dz, y, target.getZ() + dx);
                case CLOCKWISE_180 -> new BlockPos(target.getX() - dx, y, target.getZ() - dz);
                case COUNTERCLOCKWISE_90 -> new BlockPos(target.getX() + dz, y, target.getZ() - dx);
            };
        }

        public Vec3 apply(Vec3 pos) {
            double dx = pos.x - (origin.getX() + 0.5);
            double dz = pos.z - (origin.getZ() + 0.5);
            double y = pos.y - origin.getY() + target.getY();
            double cx = target.getX() + 0.5;
            double cz = target.getZ() + 0.5;
            return switch (rotation) {
                case NONE -> new Vec3(cx + dx, y, cz + dz);
                case CLOCKWISE_90 -> new Vec3(cx - dz, y, cz + dx);
                case CLOCKWISE_180 -> new Vec3(cx - dx, y, cz - dz);
                case COUNTERCLOCKWISE_90 -> new Vec3(cx + dz, y, cz - dx);
            };
        }
    }
}
