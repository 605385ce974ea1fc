// Stand-in for Flywheel's TransformedInstance: one instance of a model drawn under its own pose;
// it keeps whether it is shown.
package dev.engine_room.flywheel.lib.instance;

public class TransformedInstance {
    private boolean visible = true;

    public TransformedInstance setVisible(boolean visible) {
        this.visible = visible;
        return this;
    }

    public boolean isVisible() {
        return visible;
    }
}
