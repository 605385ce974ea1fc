// Stand-in for Simulated's SimAssemblyHelper: disassembling a ship back into its level. Every block
// of the ship's plot is set in the world, the given plot block landing on goal and the rest turned
// about it by the rotation; then the ship is removed.
package dev.simulated_team.simulated.util;

import java.util.ArrayList;
import java.util.List;

import dev.ryanhcode.sable.api.SubLevelAssemblyHelper;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;

public final class SimAssemblyHelper {
    private SimAssemblyHelper() {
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
        for (BlockPos pos : blocks) {
            level.setBlockAndUpdate(move.apply(pos), level.getBlockState(pos));
        }
        for (BlockPos pos : blocks) {
            level.setBlock(pos, Blocks.AIR.defaultBlockState(), 2);
        }
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container != null) {
            container.removeSubLevel(ship, SubLevelRemovalReason.REMOVED);
        }
    }
}
