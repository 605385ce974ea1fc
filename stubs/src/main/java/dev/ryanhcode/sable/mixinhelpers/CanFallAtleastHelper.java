// Stand-in for Sable's CanFallAtleastHelper: whether an entity could fall through a box, with the
// blocks of the level and of its ships in the way.
package dev.ryanhcode.sable.mixinhelpers;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.companion.math.BoundingBox3d;
import dev.ryanhcode.sable.sublevel.SubLevel;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public final class CanFallAtleastHelper {
    private CanFallAtleastHelper() {
    }

    /** The box when no block of the level or of a ship in it collides with it; null when one does. */
    @Nullable
    public static AABB canFallAtleastWithSubLevels(Level level, AABB box) {
        if (collides(level, box)) {
            return null;
        }
        for (SubLevel ship : Sable.HELPER.getAllIntersecting(level, new BoundingBox3d(box))) {
            AABB local = null;
            for (int corner = 0; corner < 8; corner++) {
                Vec3 p = ship.logicalPose().transformPositionInverse(new Vec3((corner & 1) == 0 ? box.minX : box.maxX,
                    (corner & 2) == 0 ? box.minY : box.maxY, (corner & 4) == 0 ? box.minZ : box.maxZ));
                local = local == null ? new AABB(p, p) : local.minmax(new AABB(p, p));
            }
            if (collides(ship.getLevel(), local)) {
                return null;
            }
        }
        return box;
    }

    private static boolean collides(Level level, AABB box) {
        for (BlockPos pos : BlockPos.betweenClosed(BlockPos.containing(box.minX, box.minY, box.minZ),
            BlockPos.containing(box.maxX, box.maxY, box.maxZ))) {
            for (AABB shape : level.getBlockState(pos).getCollisionShape(level, pos).toAabbs()) {
                if (shape.move(pos.getX(), pos.getY(), pos.getZ()).intersects(box)) {
                    return true;
                }
            }
        }
        return false;
    }
}
