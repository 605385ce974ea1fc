// Stand-in for Flywheel's Engine: what a backend draws a level's instances with.
package dev.engine_room.flywheel.api.backend;

public interface Engine {
    /** The block position the engine draws its instances relative to, near the camera. */
    net.minecraft.core.Vec3i renderOrigin();

    /** Moves the render origin to the camera when it strayed too far; true when it moved (the
     * visuals are then set up again around it). */
    boolean updateRenderOrigin(net.minecraft.client.Camera camera);
}
