// Stand-in for Create's RotatingInstance: an instance turning about an axis: its base rotation,
// axis, angle offset, speed, place and light, kept; nothing is drawn.
package com.simibubi.create.content.kinetics.base;

import dev.engine_room.flywheel.lib.instance.FlatLit;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public class RotatingInstance implements FlatLit {
    public final Quaternionf rotation = new Quaternionf();
    public final Vector3f axis = new Vector3f(0, 1, 0);
    public float offset;
    public float speed;
    public float x;
    public float y;
    public float z;
    public int light;
    private boolean deleted;

    public RotatingInstance setRotationAxis(Vector3f axis) {
        this.axis.set(axis);
        return this;
    }

    public RotatingInstance setRotationOffset(float offset) {
        this.offset = offset;
        return this;
    }

    public RotatingInstance setRotationalSpeed(float speed) {
        this.speed = speed;
        return this;
    }

    public RotatingInstance setPosition(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
        return this;
    }

    @Override
    public RotatingInstance light(int packedLight) {
        light = packedLight;
        return this;
    }

    /**
     * An empty body in this stub, while a Flywheel instance's setChanged marks it so its new
     * values are sent for drawing.
     */
    public void setChanged() {
    }

    @Override
    public void delete() {
        deleted = true;
    }

    @Override
    public boolean isDeleted() {
        return deleted;
    }
}
