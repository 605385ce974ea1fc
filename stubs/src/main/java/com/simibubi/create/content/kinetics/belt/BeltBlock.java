// Stand-in for Create's BeltBlock: one segment of a belt, facing the way its index grows, with its
// slope and part. The segments of a line are joined by initBelt, which the start segment's block
// entity runs on its first tick. The pulleys at both ends take a shaft from either side.
package com.simibubi.create.content.kinetics.belt;

import com.simibubi.create.content.kinetics.base.HorizontalKineticBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;

public class BeltBlock extends HorizontalKineticBlock {
    public static final EnumProperty<BeltSlope> SLOPE = EnumProperty.create("slope", BeltSlope.class);
    public static final EnumProperty<BeltPart> PART = EnumProperty.create("part", BeltPart.class);

    public BeltBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        builder.add(SLOPE, PART);
    }

    @Override
    public boolean hasShaftTowards(LevelReader world, BlockPos pos, BlockState state, Direction face) {
        BeltPart part = state.getValue(PART);
        return (part == BeltPart.START || part == BeltPart.END || part == BeltPart.PULLEY)
            && face.getAxis() == getRotationAxis(state);
    }

    @Override
    public Direction.Axis getRotationAxis(BlockState state) {
        return state.getValue(HORIZONTAL_FACING).getClockWise().getAxis();
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new BeltBlockEntity(pos, state);
    }

    /** Joins the line of segments through the position: the start is the controller, indices grow along the facing. */
    public static void initBelt(Level level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        if (!(state.getBlock() instanceof BeltBlock)) {
            return;
        }
        Direction facing = state.getValue(HORIZONTAL_FACING);
        BlockPos start = pos;
        while (level.getBlockState(start).getBlock() instanceof BeltBlock
            && level.getBlockState(start).getValue(PART) != BeltPart.START
            && level.getBlockState(start.relative(facing.getOpposite())).getBlock() instanceof BeltBlock) {
            start = start.relative(facing.getOpposite());
        }
        int length = 0;
        for (BlockPos at = start; level.getBlockState(at).getBlock() instanceof BeltBlock; at = at.relative(facing)) {
            length++;
            if (level.getBlockState(at).getValue(PART) == BeltPart.END) {
                break;
            }
        }
        BlockPos at = start;
        for (int index = 0; index < length; index++, at = at.relative(facing)) {
            if (level.getBlockEntity(at) instanceof BeltBlockEntity segment) {
                segment.controller = start.immutable();
                segment.index = index;
                segment.beltLength = length;
                segment.setChanged();
            }
        }
    }
}
