// Stand-in for Flywheel's Instance: one drawn copy of a model, deleted when no longer drawn.
package dev.engine_room.flywheel.api.instance;

public interface Instance {
    void delete();

    boolean isDeleted();
}
