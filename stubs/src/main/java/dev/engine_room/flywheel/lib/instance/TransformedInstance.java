// Stand-in for Flywheel's TransformedInstance: one instance of a model drawn under its own pose;
// it keeps whether it is shown, its pose and light, and whether it was deleted.
package dev.engine_room.flywheel.lib.instance;

import org.joml.Matrix4f;

public class TransformedInstance implements FlatLit {
    public final Matrix4f pose = new Matrix4f();
    public int light;
    private boolean visible = true;
    private boolean deleted;

    public TransformedInstance setVisible(boolean visible) {
        this.visible = visible;
        return this;
    }

    public boolean isVisible() {
        return visible;
    }

    public TransformedInstance setIdentityTransform() {
        pose.identity();
        return this;
    }

    public TransformedInstance translate(float x, float y, float z) {
        pose.translate(x, y, z);
        return this;
    }

    @Override
    public TransformedInstance light(int packedLight) {
        light = packedLight;
        return this;
    }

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
