// Stand-in for Let It Walk's WalkerClimb: the checks a walker climbs with, a ray cast for a ledge
// (null when it hits nothing; the stand-in's rays see the world's blocks only), whether a point is
// open (air) and whether it is loaded.
package dev.letitwalk.walker;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public final class WalkerClimb {
    private WalkerClimb() {
    }

    @Nullable
    public static BlockHitResult clip(Level level, @Nullable ServerSubLevel own, Vec3 from, Vec3 to) {
        BlockHitResult hit = level.clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, (Entity) null));
        return hit.getType() == HitResult.Type.MISS ? null : hit;
    }

    public static boolean open(Level level, Vec3 pos) {
        return level.getBlockState(BlockPos.containing(pos)).isAir();
    }

    public static boolean loaded(Level level, Vec3 pos) {
        return level.isLoaded(BlockPos.containing(pos));
    }
}
