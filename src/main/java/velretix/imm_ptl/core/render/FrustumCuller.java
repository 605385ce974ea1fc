/*
 * Culls boxes by portals. In a portal view (inner culling) a box is culled when it lies wholly on
 * the near side of the view's clipping plane, or wholly outside the pyramid from the camera through
 * the portal's opening on the destination side. In the main view (outer culling) a box is culled
 * when it lies wholly behind a nearby portal and inside that pyramid, where the portal's view
 * covers it.
 */
package velretix.imm_ptl.core.render;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

import velretix.imm_ptl.core.portal.Portal;
import velretix.imm_ptl.core.portal.animation.UnilateralPortalState;
import velretix.imm_ptl.core.portal.shape.RectangularPortalShape;
import velretix.imm_ptl.core.render.context_management.PortalRendering;
import velretix.q_misc_util.my_util.Plane;

public class FrustumCuller {
    /** Portals nearer than this to the camera can hide what lies behind them in the main view. */
    private static final double INNER_CULLING_RANGE = 16;

    /** What the outer culling depends on: the portals hiding boxes and the camera's block. */
    public record OuterCullingKey(List<UUID> portals, int cameraX, int cameraY, int cameraZ) {
    }

    @Nullable
    private OuterCullingKey outerCulling;
    /** Culling planes (kept side positive) of the portal view. */
    private final List<Plane> innerPlanes = new ArrayList<>();
    /** Per nearby portal in the main view: its plane and pyramid sides (inside positive). */
    private final List<List<Plane>> outerCones = new ArrayList<>();

    public FrustumCuller() {
    }

    /** Sets the culler up for the camera (world position of the world being drawn). */
    public void update(double camX, double camY, double camZ) {
        Vec3 camera = new Vec3(camX, camY, camZ);
        innerPlanes.clear();
        outerCones.clear();
        outerCulling = null;
        if (PortalRendering.isRendering()) {
            Portal portal = PortalRendering.getRenderingPortal();
            Plane clip = PortalRendering.getActiveClippingPlane();
            if (clip != null) {
                innerPlanes.add(clip);
            }
            if (portal.getPortalShape() instanceof RectangularPortalShape) {
                innerPlanes.addAll(pyramidSides(camera, getRectPortalFourVerticesCounterClockwise(portal.getOtherSideState())));
            }
            return;
        }
        if (Minecraft.getInstance().level == null) {
            return;
        }
        List<UUID> hiding = new ArrayList<>();
        for (Entity entity : Minecraft.getInstance().level.getAllEntities()) {
            if (entity instanceof Portal portal && !portal.isRemoved()
                && portal.getPortalShape() instanceof RectangularPortalShape
                && portal.getDistanceToNearestPointInPortal(camera) < INNER_CULLING_RANGE
                && portal.getNormal().dot(camera.subtract(portal.getOriginPos())) > 0) {
                List<Plane> cone = new ArrayList<>();
                // behind the portal: the side the normal points away from
                cone.add(new Plane(portal.getOriginPos(), portal.getNormal().scale(-1)));
                cone.addAll(pyramidSides(camera, getRectPortalFourVerticesCounterClockwise(portal.getThisSideState())));
                outerCones.add(cone);
                hiding.add(portal.getUUID());
            }
        }
        if (!hiding.isEmpty()) {
            outerCulling = new OuterCullingKey(hiding, (int) Math.floor(camX), (int) Math.floor(camY), (int) Math.floor(camZ));
        }
    }

    @Nullable
    public OuterCullingKey getOuterCulling() {
        return outerCulling;
    }

    /** In the main view: the box is hidden behind a portal, whose view covers it. */
    public boolean canOuterCullWorldBox(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        AABB box = new AABB(minX, minY, minZ, maxX, maxY, maxZ);
        for (List<Plane> cone : outerCones) {
            if (cone.stream().allMatch(plane -> whollyPositive(plane, box))) {
                return true;
            }
        }
        return false;
    }

    /** In a portal view: the box is outside what the portal shows. */
    public boolean canInnerCullWorldBox(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        AABB box = new AABB(minX, minY, minZ, maxX, maxY, maxZ);
        for (Plane plane : innerPlanes) {
            if (whollyNegative(plane, box)) {
                return true;
            }
        }
        return false;
    }

    /** The corners of a rectangular portal side, counter-clockwise seen from its front. */
    public static Vec3[] getRectPortalFourVerticesCounterClockwise(UnilateralPortalState state) {
        Vec3 w = state.getAxisW().scale(state.width() / 2);
        Vec3 h = state.getAxisH().scale(state.height() / 2);
        Vec3 c = state.position();
        return new Vec3[] {
            c.subtract(w).subtract(h), c.add(w).subtract(h), c.add(w).add(h), c.subtract(w).add(h)
        };
    }

    /** The four side planes of the pyramid from the camera through the corners, facing inwards. */
    private static List<Plane> pyramidSides(Vec3 camera, Vec3[] corners) {
        Vec3 center = corners[0].add(corners[1]).add(corners[2]).add(corners[3]).scale(0.25);
        List<Plane> sides = new ArrayList<>(4);
        for (int i = 0; i < 4; i++) {
            Vec3 a = corners[i].subtract(camera);
            Vec3 b = corners[(i + 1) % 4].subtract(camera);
            Vec3 normal = a.cross(b);
            if (normal.lengthSqr() < 1e-12) {
                continue;
            }
            if (normal.dot(center.subtract(camera)) < 0) {
                normal = normal.scale(-1);
            }
            sides.add(new Plane(camera, normal.normalize()));
        }
        return sides;
    }

    /** Whether every corner of the box is on the plane's positive side. */
    private static boolean whollyPositive(Plane plane, AABB box) {
        return nearestCornerDistance(plane, box) > 0;
    }

    /** Whether every corner of the box is on the plane's negative side. */
    private static boolean whollyNegative(Plane plane, AABB box) {
        return farthestCornerDistance(plane, box) < 0;
    }

    /** Signed distance (along the normal) of the box corner farthest on the positive side. */
    private static double farthestCornerDistance(Plane plane, AABB box) {
        Vec3 n = plane.normal();
        double x = n.x >= 0 ? box.maxX : box.minX;
        double y = n.y >= 0 ? box.maxY : box.minY;
        double z = n.z >= 0 ? box.maxZ : box.minZ;
        return n.dot(new Vec3(x, y, z).subtract(plane.pos()));
    }

    /** Signed distance (along the normal) of the box corner nearest the negative side. */
    private static double nearestCornerDistance(Plane plane, AABB box) {
        Vec3 n = plane.normal();
        double x = n.x >= 0 ? box.minX : box.maxX;
        double y = n.y >= 0 ? box.minY : box.maxY;
        double z = n.z >= 0 ? box.minZ : box.maxZ;
        return n.dot(new Vec3(x, y, z).subtract(plane.pos()));
    }
}
