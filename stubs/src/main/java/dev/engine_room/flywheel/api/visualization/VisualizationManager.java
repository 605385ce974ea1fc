// Stand-in for Flywheel's VisualizationManager: the front of a client level's visuals.
package dev.engine_room.flywheel.api.visualization;

import dev.engine_room.flywheel.impl.visualization.VisualManagerImpl;
import dev.engine_room.flywheel.impl.visualization.VisualizationManagerImpl;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

import org.jetbrains.annotations.Nullable;

public interface VisualizationManager {
    static boolean supportsVisualization(@Nullable LevelAccessor level) {
        return VisualizationManagerImpl.supportsVisualization(level);
    }

    @Nullable
    static VisualizationManager get(@Nullable LevelAccessor level) {
        return VisualizationManagerImpl.get(level);
    }

    /**
     * Flywheel's own interface gives entities() as its public VisualManager type; this stub
     * returns the implementation class VisualManagerImpl instead.
     */
    VisualManagerImpl<Entity, ?> entities();
}
