// Stand-in for Flywheel's Visual: something drawn through Flywheel's instancing, which can be
// updated and deleted. Nothing is drawn.
package dev.engine_room.flywheel.api.visual;

public interface Visual {
    default void update(float partialTick) {
    }

    void delete();
}
