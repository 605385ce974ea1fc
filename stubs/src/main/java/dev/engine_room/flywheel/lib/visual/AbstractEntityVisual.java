// Stand-in for Flywheel's AbstractEntityVisual: the visual of one entity, made through a context.
package dev.engine_room.flywheel.lib.visual;

import dev.engine_room.flywheel.api.visual.Visual;
import dev.engine_room.flywheel.api.visualization.VisualizationContext;

import net.minecraft.world.entity.Entity;

public abstract class AbstractEntityVisual<T extends Entity> implements Visual {
    protected final VisualizationContext visualizationContext;
    protected final T entity;

    protected AbstractEntityVisual(VisualizationContext context, T entity, float partialTick) {
        this.visualizationContext = context;
        this.entity = entity;
    }
}
