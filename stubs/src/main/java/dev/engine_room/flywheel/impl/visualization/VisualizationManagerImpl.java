// Stand-in for Flywheel's VisualizationManagerImpl: the visuals of one client level (block
// entities, entities, effects). Only client levels have one; it is made on first use.
package dev.engine_room.flywheel.impl.visualization;

import java.util.Map;
import java.util.WeakHashMap;

import dev.engine_room.flywheel.api.visual.Effect;
import dev.engine_room.flywheel.impl.visualization.storage.Storage;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.jetbrains.annotations.Nullable;

public class VisualizationManagerImpl {
    private static final Map<LevelAccessor, VisualizationManagerImpl> MANAGERS = new WeakHashMap<>();

    private final VisualManagerImpl<BlockEntity, Storage<BlockEntity>> blockEntities = new VisualManagerImpl<>(new Storage<>());
    private final VisualManagerImpl<Entity, Storage<Entity>> entities = new VisualManagerImpl<>(new Storage<>());
    private final VisualManagerImpl<Effect, Storage<Effect>> effects = new VisualManagerImpl<>(new Storage<>());

    public static boolean supportsVisualization(@Nullable LevelAccessor level) {
        return level != null && level.isClientSide();
    }

    @Nullable
    public static VisualizationManagerImpl get(@Nullable LevelAccessor level) {
        return supportsVisualization(level) ? MANAGERS.computeIfAbsent(level, l -> new VisualizationManagerImpl()) : null;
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
}
