// Stand-in for Flywheel's Engine: what a backend draws a level's instances with.
package dev.engine_room.flywheel.api.backend;

public interface Engine {
    /** The block position the engine draws its instances relative to, near the camera. */
    net.minecraft.core.Vec3i renderOrigin();
}
