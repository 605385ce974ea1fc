/*
 * Finds where a ship may arrive or be shoved: the first position from the target on along the
 * exit direction, a block at a time, where the ship's solid blocks (or its whole hull box when
 * they are unknown), turned about the ship's position, meet no colliding block of the level and
 * none of the boxes to keep clear of. Null when there is no room within reach.
 */
package velretix.imm_ptl.core.compat.sable_integration;

import com.mojang.logging.LogUtils;

import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.slf4j.Logger;

public final class IPShipArrivalClearance {
    private static final Logger LOGGER = LogUtils.getLogger();
    /** How many one-block steps along the exit direction are tried after the target. */
    private static final int MAX_STEPS = 16;
    /** Boxes are shrunk by this, so blocks that only touch do not count as meeting. */
    private static final double TOUCH = 1e-3;

    /**
     * A ship's solid blocks: each block's lowest corner as a world-oriented offset from the ship's
     * position, and the world vectors of one block's edges.
     */
    public record Shape(List<Vector3d> blockOrigins, Vector3d edgeX, Vector3d edgeY, Vector3d edgeZ) {
    }

    private IPShipArrivalClearance() {
    }

    @Nullable
    public static Vec3 findClearPosition(ServerLevel level, UUID shipId, AABB hull, Vec3 shipPos, @Nullable Shape shape,
                                         Vec3 target, @Nullable Quaterniond rotation, Vec3 outDir,
                                         List<AABB> portalBoxes, List<AABB> otherShipBoxes) {
        Vec3 step = outDir.normalize();
        for (int i = 0; i <= MAX_STEPS; i++) {
            Vec3 candidate = target.add(step.scale(i));
            if (fits(level, hull, shipPos, shape, candidate, rotation, portalBoxes, otherShipBoxes)) {
                return candidate;
            }
        }
        LOGGER.debug("[IPShipPortal] no clear place for ship {} within {} blocks of {}", shipId, MAX_STEPS, target);
        return null;
    }

    private static boolean fits(ServerLevel level, AABB hull, Vec3 shipPos, @Nullable Shape shape, Vec3 at,
                                @Nullable Quaterniond rotation, List<AABB> portalBoxes, List<AABB> otherShipBoxes) {
        if (shape == null) {
            Vector3d min = new Vector3d(hull.minX, hull.minY, hull.minZ).sub(shipPos.x, shipPos.y, shipPos.z);
            Vector3d size = new Vector3d(hull.getXsize(), hull.getYsize(), hull.getZsize());
            return free(level, box(at, min, new Vector3d(size.x, 0, 0), new Vector3d(0, size.y, 0), new Vector3d(0, 0, size.z), rotation),
                portalBoxes, otherShipBoxes);
        }
        for (Vector3d origin : shape.blockOrigins()) {
            if (!free(level, box(at, origin, shape.edgeX(), shape.edgeY(), shape.edgeZ(), rotation), portalBoxes, otherShipBoxes)) {
                return false;
            }
        }
        return true;
    }

    /** The world box around the parallelepiped at origin with the three edges, turned about the ship's position. */
    private static AABB box(Vec3 at, Vector3d origin, Vector3d ex, Vector3d ey, Vector3d ez, @Nullable Quaterniond rotation) {
        AABB result = null;
        for (int corner = 0; corner < 8; corner++) {
            Vector3d p = new Vector3d(origin);
            if ((corner & 1) != 0) {
                p.add(ex);
            }
            if ((corner & 2) != 0) {
                p.add(ey);
            }
            if ((corner & 4) != 0) {
                p.add(ez);
            }
            if (rotation != null) {
                rotation.transform(p);
            }
            AABB point = new AABB(at.x + p.x, at.y + p.y, at.z + p.z, at.x + p.x, at.y + p.y, at.z + p.z);
            result = result == null ? point : result.minmax(point);
        }
        return result.deflate(TOUCH);
    }

    private static boolean free(ServerLevel level, AABB box, List<AABB> portalBoxes, List<AABB> otherShipBoxes) {
        return level.noCollision(null, box)
            && portalBoxes.stream().noneMatch(box::intersects)
            && otherShipBoxes.stream().noneMatch(box::intersects);
    }
}
