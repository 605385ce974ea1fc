/*
 * Static helpers that place portals. The orientation convention shared by the whole mod: a
 * portal's orientation quaternion turns the unit X axis to its width axis, unit Y to its height
 * axis and unit Z to its normal, axisW × axisH.
 */
package velretix.imm_ptl.core.portal;

import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3d;
import org.joml.Quaterniond;

import velretix.q_misc_util.my_util.DQuaternion;

public final class PortalManipulation {
    private PortalManipulation() {
    }
    
    /**
     * The orientation whose width and height axes are the given ones (unit and orthogonal; small
     * errors are evened out: axisW keeps its direction and axisH is made orthogonal to it).
     */
    public static DQuaternion getPortalOrientationQuaternion(Vec3 axisW, Vec3 axisH) {
        Vec3 w = axisW.normalize();
        Vec3 n = w.cross(axisH).normalize();
        Vec3 h = n.cross(w);
        // JOML's constructor takes the matrix column by column: the images of X, Y and Z.
        Matrix3d basis = new Matrix3d(w.x, w.y, w.z, h.x, h.y, h.z, n.x, n.y, n.z);
        Quaterniond q = new Quaterniond().setFromNormalized(basis);
        return new DQuaternion(q.x, q.y, q.z, q.w);
    }
}
