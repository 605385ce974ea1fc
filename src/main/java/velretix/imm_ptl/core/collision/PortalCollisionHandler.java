/*
 * One entity's collision through portals: the portals its box reaches through this tick. Blocks
 * on the far side of such a portal, mapped back to this side, count as support.
 */
package velretix.imm_ptl.core.collision;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

import velretix.imm_ptl.core.compat.IPPortalLookup;
import velretix.imm_ptl.core.portal.Portal;

public class PortalCollisionHandler {
    private final List<Portal> collidingPortals = new ArrayList<>();

    /**
     * The handler for the entity now: the teleporting portals its box reaches through, or null
     * when there are none.
     */
    @Nullable
    public static PortalCollisionHandler update(Entity entity) {
        AABB box = entity.getBoundingBox();
        List<Portal> portals = IPPortalLookup.touching(entity.level(), box, portal ->
            portal.isTeleportable() && !portal.isRemoved() && portal.canTeleportEntity(entity)
                && reachesThrough(portal, box));
        if (portals.isEmpty()) {
            return null;
        }
        PortalCollisionHandler handler = new PortalCollisionHandler();
        handler.collidingPortals.addAll(portals);
        return handler;
    }

    /**
     * Whether the box lies on both sides of the portal's plane inside its area.
     */
    private static boolean reachesThrough(Portal portal, AABB box) {
        double min = Double.POSITIVE_INFINITY;
        double max = Double.NEGATIVE_INFINITY;
        for (Vec3 corner : corners(box)) {
            double distance = portal.getDistanceToPlane(corner);
            min = Math.min(min, distance);
            max = Math.max(max, distance);
        }
        return min < 0 && max > 0 && portal.isPointInPortalProjection(box.getCenter());
    }

    public boolean hasCollisionEntry() {
        return !collidingPortals.isEmpty();
    }

    public List<Portal> getCollidingPortals() {
        return collidingPortals;
    }

    /**
     * Whether a solid block on the far side of a colliding portal, mapped back, lies in the box.
     */
    public boolean hasBlocksBehindPortal(Entity entity, AABB box) {
        for (Portal portal : collidingPortals) {
            Level dest = portal.getDestinationWorld();
            if (dest != null && !dest.noCollision(entity, transformBox(portal, box))) {
                return true;
            }
        }
        return false;
    }

    /**
     * The box with everything behind the portals' planes cut away, or null when nothing is left.
     * A plane not along an axis cuts nothing.
     */
    @Nullable
    public AABB clipToThisSide(AABB box) {
        AABB clipped = box;
        for (Portal portal : collidingPortals) {
            Vec3 normal = portal.getNormal();
            Vec3 origin = portal.getOriginPos();
            if (Math.abs(normal.x) > 0.9999) {
                clipped = normal.x > 0 ? clipped.setMinX(Math.max(clipped.minX, origin.x)) : clipped.setMaxX(Math.min(clipped.maxX, origin.x));
            } else if (Math.abs(normal.y) > 0.9999) {
                clipped = normal.y > 0 ? clipped.setMinY(Math.max(clipped.minY, origin.y)) : clipped.setMaxY(Math.min(clipped.maxY, origin.y));
            } else if (Math.abs(normal.z) > 0.9999) {
                clipped = normal.z > 0 ? clipped.setMinZ(Math.max(clipped.minZ, origin.z)) : clipped.setMaxZ(Math.min(clipped.maxZ, origin.z));
            }
            if (clipped.minX >= clipped.maxX || clipped.minY >= clipped.maxY || clipped.minZ >= clipped.maxZ) {
                return null;
            }
        }
        return clipped;
    }

    private static AABB transformBox(Portal portal, AABB box) {
        AABB result = null;
        for (Vec3 corner : corners(box)) {
            Vec3 mapped = portal.transformPoint(corner);
            AABB point = new AABB(mapped, mapped);
            result = result == null ? point : result.minmax(point);
        }
        return result;
    }

    private static List<Vec3> corners(AABB box) {
        List<Vec3> corners = new ArrayList<>(8);
        for (int i = 0; i < 8; i++) {
            corners.add(new Vec3((i & 1) == 0 ? box.minX : box.maxX, (i & 2) == 0 ? box.minY : box.maxY, (i & 4) == 0 ? box.minZ : box.maxZ));
        }
        return corners;
    }
}
