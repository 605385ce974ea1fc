// Stand-in for Flywheel's Backend: a way of drawing instances (off, instancing, indirect, or an
// addon's), registered by id; it makes the engine of each level it draws.
package dev.engine_room.flywheel.api.backend;

import dev.engine_room.flywheel.api.registry.IdRegistry;

import net.minecraft.world.level.LevelAccessor;

public interface Backend {
    IdRegistry<Backend> REGISTRY = new IdRegistry<>();

    Engine createEngine(LevelAccessor level);
}
