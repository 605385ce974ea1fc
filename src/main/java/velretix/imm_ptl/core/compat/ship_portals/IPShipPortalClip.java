/*
 * equationFor gives null unless a portal is being rendered, IPShipPortals names this ship as that
 * portal's far-side carrier, and a clipping plane is active. The active plane is then pulled into
 * the ship frame, snapped onto one axis and the middle of a block, and rebuilt in world space at
 * the current render pose. The result is the snapped ship-frame normal scaled by the pose's scale,
 * followed by a camera-relative offset.
 */
package velretix.imm_ptl.core.compat.ship_portals;

import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;

import java.util.UUID;

import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

import velretix.imm_ptl.core.CHelper;
import velretix.imm_ptl.core.compat.sable_straddle.IPShipScale;
import velretix.imm_ptl.core.portal.Portal;
import velretix.imm_ptl.core.render.context_management.PortalRendering;
import velretix.q_misc_util.my_util.Plane;

/// The ship-frame clipping plane for portals rendered onto a ship from its far side.
/// Only an axis-aligned plane through the middle of a block is reproduced; every
/// other shape returns null and draws unclipped. The plane is always derived from
/// the rendering portal's active clipping plane and the ship's current render pose.
public final class IPShipPortalClip {
    
    /**
     * Compared with one component of the unit normal in the ship frame: only a component above it
     * counts as axis-aligned.
     */
    private static final double AXIS_COS = 0.9999;
    /**
     * Largest distance, in blocks, that the plane point may sit from the middle of a block along
     * the snapped axis.
     */
    private static final double MID_SLACK = 0.02;
    
    private IPShipPortalClip() {
    }
    
    /// `{a,b,c,d}` for the rendering portal when it acts on this ship from the far side,
    /// else null.
    public static double @Nullable [] equationFor(ClientSubLevel sub) {
        if (!PortalRendering.isRendering()) {
            return null;
        }
        Portal portal = PortalRendering.getRenderingPortal();
        UUID carrier = IPShipPortals.farSideCarrier(portal);
        if (carrier == null || !carrier.equals(sub.getUniqueId())) {
            return null;
        }
        Plane plane = PortalRendering.getActiveClippingPlane();
        if (plane == null) {
            return null;
        }
        // Pull the plane back into the ship's frame and require it to be an axis plane
        // through the middle of a block.
        Pose3dc pose = sub.renderPose();
        Vec3 p = pose.transformPositionInverse(plane.pos());
        Vec3 nraw = pose.transformNormalInverse(plane.normal()).normalize();
        Vec3 nl, pl;
        // Worked example: p.x = 3.49 gives b = 3.5, which is 0.01 away and accepted, while p.x =
        // 3.0 is 0.5 from 3.5 and rejected. With p.x = -0.5, floor gives -1, so b = -0.5 and the
        // point is accepted.
        if (Math.abs(nraw.x) > AXIS_COS) {
            double b = Math.floor(p.x) + 0.5;
            if (Math.abs(p.x - b) > MID_SLACK) {
                return null;
            }
            // The snapped normal drops any small off-axis components. The point moves only along
            // the snapped axis and keeps its other two coordinates.
            nl = new Vec3(Math.signum(nraw.x), 0, 0);
            pl = new Vec3(b, p.y, p.z);
        } else if (Math.abs(nraw.y) > AXIS_COS) {
            double b = Math.floor(p.y) + 0.5;
            if (Math.abs(p.y - b) > MID_SLACK) {
                return null;
            }
            nl = new Vec3(0, Math.signum(nraw.y), 0);
            pl = new Vec3(p.x, b, p.z);
        } else if (Math.abs(nraw.z) > AXIS_COS) {
            double b = Math.floor(p.z) + 0.5;
            if (Math.abs(p.z - b) > MID_SLACK) {
                return null;
            }
            nl = new Vec3(0, 0, Math.signum(nraw.z));
            pl = new Vec3(p.x, p.y, b);
        } else {
            return null;
        }
        // Re-derive the world plane at the current pose; `c` is camera-relative.
        Vec3 worldN = pose.transformNormal(nl).normalize();
        Vec3 worldP = pose.transformPosition(pl);
        // The fourth value comes from the world normal and the plane point taken relative to the
        // current camera position. The first three values are not worldN; they are the ship-frame
        // normal times the scale.
        double c = -worldN.dot(worldP.subtract(CHelper.getCurrentCameraPos()));
        // Scale the ship-frame normal by the pose's scale.
        double m = IPShipScale.of(pose);
        return new double[]{nl.x * m, nl.y * m, nl.z * m, c};
    }
    
}
