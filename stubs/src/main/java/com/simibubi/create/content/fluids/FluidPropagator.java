// Stand-in for Create's FluidPropagator: finds the fluid transport (pipe or pump) at a position.
package com.simibubi.create.content.fluids;

import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import com.simibubi.create.content.fluids.pipes.FluidPipeBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.BlockGetter;

import org.jetbrains.annotations.Nullable;

public final class FluidPropagator {
    private FluidPropagator() {
    }

    @Nullable
    public static FluidTransportBehaviour getPipe(BlockGetter reader, BlockPos pos) {
        return BlockEntityBehaviour.get(reader, pos, FluidTransportBehaviour.TYPE);
    }

    /** The axis of a pipe connected on exactly two opposite sides; null for any other block or shape. */
    @Nullable
    public static Direction.Axis getStraightPipeAxis(BlockState state) {
        if (!FluidPipeBlock.isPipe(state)) {
            return null;
        }
        java.util.List<Direction> connected = new java.util.ArrayList<>();
        for (Direction side : Direction.values()) {
            if (state.getValue(FluidPipeBlock.PROPERTY_BY_DIRECTION.get(side))) {
                connected.add(side);
            }
        }
        return connected.size() == 2 && connected.get(0) == connected.get(1).getOpposite() ? connected.get(0).getAxis() : null;
    }
}
