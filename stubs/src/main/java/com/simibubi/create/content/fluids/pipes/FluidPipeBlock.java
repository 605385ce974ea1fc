// Stand-in for Create's FluidPipeBlock: a pipe, connected on each side (a boolean property per
// direction) where canConnectTo allows: toward another pipe or a pump. Connections are worked out
// again when a neighbour changes and on the pipe's first tick.
package com.simibubi.create.content.fluids.pipes;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import com.simibubi.create.content.fluids.FluidPropagator;
import com.simibubi.create.content.fluids.FluidTransportBehaviour;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

public class FluidPipeBlock extends Block implements EntityBlock {
    public static final Map<Direction, BooleanProperty> PROPERTY_BY_DIRECTION = new EnumMap<>(Direction.class);
    public static final BlockEntityType<Pipe> TYPE = new BlockEntityType<>("create:fluid_pipe");

    static {
        for (Direction direction : Direction.values()) {
            PROPERTY_BY_DIRECTION.put(direction, BooleanProperty.create(direction.getSerializedName()));
        }
    }

    public FluidPipeBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(PROPERTY_BY_DIRECTION.values().toArray(BooleanProperty[]::new));
    }

    public static boolean isPipe(BlockState state) {
        return state.getBlock() instanceof FluidPipeBlock;
    }

    /**
     * This stub ignores the neighbour state and direction and counts only a neighbour with a fluid
     * transport. Create also connects a pipe to any block offering a fluid handler on that side,
     * and checks that the neighbour's transport can flow back toward this pipe.
     */
    public static boolean canConnectTo(BlockAndTintGetter world, BlockPos neighbourPos, BlockState neighbour, Direction direction) {
        return FluidPropagator.getPipe(world, neighbourPos) != null;
    }

    /** The state with each side connected where canConnectTo allows. */
    public BlockState updateConnections(Level level, BlockPos pos, BlockState state) {
        for (Direction side : Direction.values()) {
            BlockPos next = pos.relative(side);
            state = state.setValue(PROPERTY_BY_DIRECTION.get(side), canConnectTo(level, next, level.getBlockState(next), side));
        }
        return state;
    }

    @Override
    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighbourBlock, BlockPos neighbourPos, boolean movedByPiston) {
        BlockState updated = updateConnections(level, pos, state);
        if (updated != state) {
            level.setBlock(pos, updated, 2);
        }
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new Pipe(pos, state);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        return (l, pos, s, be) -> ((SmartBlockEntity) be).tick();
    }

    /** The pipe's block entity: its fluid transport flows toward its connected sides. */
    public static class Pipe extends SmartBlockEntity {
        public Pipe(BlockPos pos, BlockState state) {
            super(TYPE, pos, state);
        }

        @Override
        public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
            behaviours.add(new FluidTransportBehaviour(this) {
                @Override
                public boolean canHaveFlowToward(BlockState state, Direction direction) {
                    return isPipe(state) && state.getValue(PROPERTY_BY_DIRECTION.get(direction));
                }
            });
        }

        @Override
        public void initialize() {
            super.initialize();
            if (getBlockState().getBlock() instanceof FluidPipeBlock pipe) {
                level.setBlock(worldPosition, pipe.updateConnections(level, worldPosition, getBlockState()), 2);
            }
        }
    }
}
