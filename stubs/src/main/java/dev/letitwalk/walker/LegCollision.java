// Stand-in for Let It Walk's LegCollision: whether a point a leg reaches is inside solid terrain
// (the stand-in's blocks are full cubes, so any block that is not air).
package dev.letitwalk.walker;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class LegCollision {
    private LegCollision() {
    }

    public static boolean solidAt(Level level, Vec3 p) {
        return !level.getBlockState(BlockPos.containing(p)).isAir();
    }
}
