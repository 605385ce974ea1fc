// Stand-in for Sable's Pose3d: a mutable pose (position, orientation, per-axis scale and rotation
// point), held by a ship and moved by whoever drives it.
package dev.ryanhcode.sable.companion.math;

import org.joml.Quaterniond;
import org.joml.Vector3d;

public class Pose3d implements Pose3dc {
    private final Vector3d position = new Vector3d();
    private final Quaterniond orientation = new Quaterniond();
    private final Vector3d scale = new Vector3d(1, 1, 1);
    private final Vector3d rotationPoint = new Vector3d();

    /** The identity pose: plot and world coincide. */
    public Pose3d() {
    }

    public Pose3d(Pose3dc other) {
        position.set(other.position());
        orientation.set(other.orientation());
        scale.set(other.scale());
        rotationPoint.set(other.rotationPoint());
    }

    /** Takes the other pose's values. */
    public Pose3d set(Pose3dc other) {
        position.set(other.position());
        orientation.set(other.orientation());
        scale.set(other.scale());
        rotationPoint.set(other.rotationPoint());
        return this;
    }

    @Override
    public Vector3d position() {
        return position;
    }

    @Override
    public Quaterniond orientation() {
        return orientation;
    }

    @Override
    public Vector3d scale() {
        return scale;
    }

    @Override
    public Vector3d rotationPoint() {
        return rotationPoint;
    }

    @Override
    public String toString() {
        return "Pose3d[position=" + position + ", orientation=" + orientation + ", scale=" + scale
            + ", rotationPoint=" + rotationPoint + "]";
    }
}
