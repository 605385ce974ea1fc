// Stand-in for Flywheel's DynamicVisual: a visual updated before each frame, with that frame's context.
package dev.engine_room.flywheel.api.visual;

public interface DynamicVisual extends Visual {
    void beginFrame(Context context);

    /** The frame a visual is updated for. */
    interface Context {
        float partialTick();
    }
}
