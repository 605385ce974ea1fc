// Stand-in for Create's KineticBlockEntityVisual: the visual of a turning block.
package com.simibubi.create.content.kinetics.base;

import dev.engine_room.flywheel.api.visualization.VisualizationContext;
import dev.engine_room.flywheel.lib.visual.AbstractBlockEntityVisual;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;

public abstract class KineticBlockEntityVisual<T extends KineticBlockEntity> extends AbstractBlockEntityVisual<T> {
    /** The angle a turning block at a place starts at about its axis; the stand-in's shafts all start at 0. */
    public static float rotationOffset(BlockState state, Direction.Axis axis, BlockPos pos) {
        return 0;
    }

    protected KineticBlockEntityVisual(VisualizationContext context, T blockEntity, float partialTick) {
        super(context, blockEntity, partialTick);
    }
}
