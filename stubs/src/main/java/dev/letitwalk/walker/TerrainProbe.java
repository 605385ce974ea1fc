// Stand-in for Let It Walk's TerrainProbe: casts a ray for the ground a foot can stand on. The
// stand-in's rays see the world's blocks only, so the walker's own hull is never in the way, and
// every block has Minecraft's default friction.
package dev.letitwalk.walker;

import dev.ryanhcode.sable.sublevel.SubLevel;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public final class TerrainProbe {
    private TerrainProbe() {
    }

    /** Ground found by a probe: the point hit, the face's normal, the block there and its friction. */
    public record Ground(Vec3 point, Vec3 normal, BlockState state, float friction) {
    }

    /** The first ground along the ray, or null when it hits none. */
    @Nullable
    public static Ground cast(Level level, Vec3 from, Vec3 to, @Nullable SubLevel hull) {
        BlockHitResult hit = level.clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, (Entity) null));
        return hit.getType() == HitResult.Type.MISS ? null : new Ground(hit.getLocation(), Vec3.atLowerCornerOf(hit.getDirection().getNormal()),
            level.getBlockState(hit.getBlockPos()), 0.6F);
    }
}
