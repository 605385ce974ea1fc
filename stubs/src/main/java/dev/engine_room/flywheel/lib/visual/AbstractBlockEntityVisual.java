// Stand-in for Flywheel's AbstractBlockEntityVisual: the visual of one block entity.
package dev.engine_room.flywheel.lib.visual;

import dev.engine_room.flywheel.api.visual.Visual;
import dev.engine_room.flywheel.api.visualization.VisualizationContext;

import net.minecraft.world.level.block.entity.BlockEntity;

public abstract class AbstractBlockEntityVisual<T extends BlockEntity> implements Visual {
    protected final VisualizationContext visualizationContext;
    protected final T blockEntity;

    protected AbstractBlockEntityVisual(VisualizationContext ctx, T blockEntity, float partialTick) {
        this.visualizationContext = ctx;
        this.blockEntity = blockEntity;
    }

    @Override
    public void delete() {
    }
}
