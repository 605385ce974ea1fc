// Stand-in for Sable's entry class: only HELPER, whose look-ups go over the ships the level's
// container holds.
package dev.ryanhcode.sable;

import java.util.ArrayList;
import java.util.List;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import dev.ryanhcode.sable.sublevel.SubLevel;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public final class Sable {
    public static final Helper HELPER = new Helper();

    private Sable() {
    }

    public static final class Helper {
        private Helper() {
        }

        /** The ship whose plot holds the entity's block position, or null. */
        @Nullable
        public SubLevel getContaining(net.minecraft.world.entity.Entity entity) {
            return getContaining(entity.level(), entity.blockPosition());
        }

        /** The ship whose plot holds the block, or null. */
        @Nullable
        public SubLevel getContaining(Level level, BlockPos pos) {
            SubLevelContainer container = SubLevelContainer.getContainer(level);
            if (container == null) {
                return null;
            }
            for (SubLevel subLevel : container.getAllSubLevels()) {
                if (subLevel.plotContains(pos.getX() >> 4, pos.getZ() >> 4)) {
                    return subLevel;
                }
            }
            return null;
        }

        /** The ship whose plot holds the point, or null. */
        @Nullable
        public SubLevel getContaining(Level level, Vec3 pos) {
            return getContaining(level, BlockPos.containing(pos.x, pos.y, pos.z));
        }

        /** The squared distance of two points in world space, each mapped out of the ship holding it. */
        public double distanceSquaredWithSubLevels(Level level, Vec3 a, Vec3 b) {
            return toWorld(level, a).distanceToSqr(toWorld(level, b));
        }

        private Vec3 toWorld(Level level, Vec3 pos) {
            SubLevel ship = getContaining(level, pos);
            return ship == null ? pos : ship.logicalPose().transformPosition(pos);
        }

        /** The level's ships whose world bounds overlap the box. */
        public List<SubLevel> getAllIntersecting(Level level, BoundingBox3dc box) {
            List<SubLevel> found = new ArrayList<>();
            SubLevelContainer container = SubLevelContainer.getContainer(level);
            if (container != null) {
                for (SubLevel subLevel : container.getAllSubLevels()) {
                    if (subLevel.boundingBox().intersects(box)) {
                        found.add(subLevel);
                    }
                }
            }
            return found;
        }
    }
}
