// Stand-in for Flywheel's VisualizationManagerImpl: the visuals of one client level (block
// entities, entities, effects). Only client levels have one; it is made on first use, with the
// engine of the backend in use (none while the backend is off).
package dev.engine_room.flywheel.impl.visualization;

import dev.engine_room.flywheel.api.backend.Engine;
import dev.engine_room.flywheel.api.visual.Effect;
import dev.engine_room.flywheel.impl.visualization.storage.Storage;
import dev.engine_room.flywheel.lib.util.LevelAttached;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.jetbrains.annotations.Nullable;

public class VisualizationManagerImpl {
    private static final LevelAttached<VisualizationManagerImpl> MANAGERS = new LevelAttached<>(level -> new VisualizationManagerImpl());

    private final LateInit lateInit = new LateInit(null);

    private final VisualManagerImpl<BlockEntity, Storage<BlockEntity>> blockEntities = new VisualManagerImpl<>(new Storage<>());
    private final VisualManagerImpl<Entity, Storage<Entity>> entities = new VisualManagerImpl<>(new Storage<>());
    private final VisualManagerImpl<Effect, Storage<Effect>> effects = new VisualManagerImpl<>(new Storage<>());

    public static boolean supportsVisualization(@Nullable LevelAccessor level) {
        return level != null && level.isClientSide();
    }

    @Nullable
    public static VisualizationManagerImpl get(@Nullable LevelAccessor level) {
        return supportsVisualization(level) ? MANAGERS.get(level) : null;
    }

    public VisualManagerImpl<BlockEntity, ?> blockEntities() {
        return blockEntities;
    }

    public VisualManagerImpl<Entity, ?> entities() {
        return entities;
    }

    public VisualManagerImpl<Effect, ?> effects() {
        return effects;
    }

    /** What the manager sets up once the backend is known: its engine. */
    private record LateInit(@Nullable Engine engine) {
    }
}
