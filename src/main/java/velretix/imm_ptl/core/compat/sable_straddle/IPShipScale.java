/*
 * Collapses a ship pose's per-axis scale into one factor and uses it to carry normals into the
 * pose's local frame.
 */
package velretix.imm_ptl.core.compat.sable_straddle;

import dev.ryanhcode.sable.companion.math.Pose3dc;

import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * Reads a ship pose's scale as a single factor.
 */
public final class IPShipScale {
    private IPShipScale() {
    }

    /** The largest absolute per-axis scale of the pose. */
    public static double of(Pose3dc pose) {
        Vector3dc scale = pose.scale();
        // For example, scale (1, -2, 0.5) gives 2.
        return Math.max(Math.abs(scale.x()), Math.max(Math.abs(scale.y()), Math.abs(scale.z())));
    }

    /**
     * A normal rotated into the pose's local frame and multiplied by its scale.
     */
    public static Vector3d clipNormal(Pose3dc pose, double nx, double ny, double nz) {
        double max = of(pose);
        // The result is not renormalized; a unit input comes out with length equal to the factor.
        return pose.orientation().transformInverse(new Vector3d(nx, ny, nz)).mul(max);
    }
}
