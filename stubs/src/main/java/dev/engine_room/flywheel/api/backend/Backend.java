// Stand-in for Flywheel's Backend: a way of drawing instances (off, instancing, indirect, or an
// addon's), registered by id.
package dev.engine_room.flywheel.api.backend;

import dev.engine_room.flywheel.api.registry.IdRegistry;

public interface Backend {
    IdRegistry<Backend> REGISTRY = new IdRegistry<>();
}
