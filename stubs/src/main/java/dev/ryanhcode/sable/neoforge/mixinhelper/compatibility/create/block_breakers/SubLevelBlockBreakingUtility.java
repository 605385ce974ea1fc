// Stand-in for Sable's SubLevelBlockBreakingUtility: which world block a breaker on a ship (a drill,
// a saw) reaches. The blocks around the breaker's tip that it can break are collected, and the one
// farthest ahead along the breaking direction within the tip's block is taken, else the fallback.
package dev.ryanhcode.sable.neoforge.mixinhelper.compatibility.create.block_breakers;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiPredicate;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.SubLevel;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class SubLevelBlockBreakingUtility {
    private SubLevelBlockBreakingUtility() {
    }

    public static BlockPos findBreakingPos(BiPredicate<BlockPos, BlockState> canBreak, SubLevel subLevel, Level level,
                                           Vec3 breakingDirection, Vec3 itemPos, BlockPos fallback) {
        BlockPos best = fallback;
        double bestAhead = Double.NEGATIVE_INFINITY;
        for (BlockPos pos : collectBlocksInBounds(canBreak, subLevel, level, new AABB(itemPos, itemPos).inflate(0.5))) {
            double ahead = Vec3.atCenterOf(pos).subtract(itemPos).dot(breakingDirection);
            if (ahead > bestAhead) {
                bestAhead = ahead;
                best = pos;
            }
        }
        return best;
    }

    /** The world blocks in the box, not of the breaker's own ship, that it can break. */
    public static List<BlockPos> collectBlocksInBounds(BiPredicate<BlockPos, BlockState> canBreak, SubLevel subLevel,
                                                       Level level, AABB bounds) {
        List<BlockPos> found = new ArrayList<>();
        for (BlockPos pos : BlockPos.betweenClosed(BlockPos.containing(bounds.minX, bounds.minY, bounds.minZ),
            BlockPos.containing(bounds.maxX, bounds.maxY, bounds.maxZ))) {
            BlockState state = level.getBlockState(pos);
            if (Sable.HELPER.getContaining(level, pos) != subLevel && canBreak.test(pos, state)) {
                found.add(pos.immutable());
            }
        }
        return found;
    }
}
