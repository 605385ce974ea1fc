// Stand-in for Sable's Pose3dc: the read-only view of a pose. A pose places a ship's plot in the
// world: a plot point p goes to position + orientation * (scale * (p - rotationPoint)), scale
// taken per axis in the plot frame.
package dev.ryanhcode.sable.companion.math;

import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4d;
import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

public interface Pose3dc {
    /** Where the rotation point lands in the world. */
    Vector3dc position();

    Quaterniondc orientation();

    /** Per-axis scale in the plot frame; (1, 1, 1) when unscaled. */
    Vector3dc scale();

    /** The plot point the pose turns and scales about. */
    Vector3dc rotationPoint();

    /** Plot to world, in place: the vector given is changed and returned. */
    default Vector3d transformPosition(Vector3d point) {
        point.sub(rotationPoint()).mul(scale());
        orientation().transform(point);
        return point.add(position());
    }

    /** Plot to world, written into dest and returned. */
    default Vector3d transformPosition(Vector3dc point, Vector3d dest) {
        return transformPosition(dest.set(point));
    }

    /** Plot to world, as a new vector. */
    default Vec3 transformPosition(Vec3 point) {
        Vector3d v = transformPosition(new Vector3d(point.x, point.y, point.z));
        return new Vec3(v.x, v.y, v.z);
    }

    /** A plot normal into the world frame: divided by the scale (inverse-transpose), then turned;
     *  not renormalised. */
    default Vec3 transformNormal(Vec3 normal) {
        Vector3d v = orientation().transform(new Vector3d(normal.x, normal.y, normal.z).div(scale()));
        return new Vec3(v.x, v.y, v.z);
    }

    /** Sets the matrix to the plot-to-world transform and returns it. */
    default Matrix4d bakeIntoMatrix(Matrix4d matrix) {
        return matrix.translation(position()).rotate(orientation()).scale(scale())
            .translate(-rotationPoint().x(), -rotationPoint().y(), -rotationPoint().z());
    }

    /** World to plot, in place. */
    default Vector3d transformPositionInverse(Vector3d point) {
        point.sub(position());
        orientation().transformInverse(point);
        return point.div(scale()).add(rotationPoint());
    }

    /** World to plot. */
    default Vec3 transformPositionInverse(Vec3 point) {
        Vector3d v = new Vector3d(point.x, point.y, point.z).sub(position());
        orientation().transformInverse(v);
        v.div(scale()).add(rotationPoint());
        return new Vec3(v.x, v.y, v.z);
    }

    /** A world normal into the plot frame: turned back, then multiplied by the scale (the inverse
     *  of the inverse-transpose that carries plot normals out); not renormalised. */
    default Vec3 transformNormalInverse(Vec3 normal) {
        Vector3d v = orientation().transformInverse(new Vector3d(normal.x, normal.y, normal.z)).mul(scale());
        return new Vec3(v.x, v.y, v.z);
    }
}
