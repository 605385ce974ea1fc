// Stand-in for Create's RotatedPillarKineticBlock: a kinetic block turning about the axis of its
// state. Placed, it takes the axis of a neighbour's shaft pointing at it, else the clicked face's.
package com.simibubi.create.content.kinetics.base;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;

import org.jetbrains.annotations.Nullable;

public abstract class RotatedPillarKineticBlock extends KineticBlock {
    public static final EnumProperty<Direction.Axis> AXIS = BlockStateProperties.AXIS;

    protected RotatedPillarKineticBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(AXIS);
    }

    /** The one axis along which the neighbours' shafts point at the position, or null for none or several. */
    @Nullable
    public static Direction.Axis getPreferredAxis(BlockPlaceContext context) {
        Level level = context.getLevel();
        BlockPos pos = context.getClickedPos();
        Direction.Axis preferred = null;
        for (Direction side : Direction.values()) {
            BlockPos next = pos.relative(side);
            BlockState state = level.getBlockState(next);
            if (state.getBlock() instanceof IRotate rotate && rotate.hasShaftTowards(level, next, state, side.getOpposite())) {
                if (preferred != null && preferred != side.getAxis()) {
                    return null;
                }
                preferred = side.getAxis();
            }
        }
        return preferred;
    }

    public BlockState getStateForPlacement(BlockPlaceContext context) {
        Direction.Axis preferred = getPreferredAxis(context);
        boolean sneaking = context.getPlayer() != null && context.getPlayer().isShiftKeyDown();
        return defaultBlockState().setValue(AXIS,
            preferred != null && !sneaking ? preferred : context.getClickedFace().getAxis());
    }

    @Override
    public Direction.Axis getRotationAxis(BlockState state) {
        return state.getValue(AXIS);
    }
}
