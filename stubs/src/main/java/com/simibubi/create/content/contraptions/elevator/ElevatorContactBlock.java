// Stand-in for Create's ElevatorContactBlock: a floor contact in an elevator's column. Calling it
// targets its column at its y and lights it (CALLING) while the other contacts go dark; an
// activation scheduled for it powers it (POWERING) on its next block tick.
package com.simibubi.create.content.contraptions.elevator;

import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;

public class ElevatorContactBlock extends Block implements EntityBlock {
    public static final DirectionProperty FACING = BlockStateProperties.FACING;
    public static final BooleanProperty POWERING = BooleanProperty.create("powering");
    public static final BooleanProperty CALLING = BooleanProperty.create("calling");

    public ElevatorContactBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, POWERING, CALLING);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new ElevatorContactBlockEntity(pos, state);
    }

    public void callToContactAndUpdate(ElevatorColumn column, BlockState state, Level level, BlockPos pos, boolean powered) {
        column.target(pos.getY());
        for (BlockPos other : column.getContacts()) {
            BlockState otherState = level.getBlockState(other);
            if (!other.equals(pos) && otherState.getBlock() instanceof ElevatorContactBlock && otherState.getValue(CALLING)) {
                level.setBlock(other, otherState.setValue(CALLING, false), 2);
            }
        }
        level.setBlock(pos, state.setValue(CALLING, true), 2);
    }

    /**
     * The action runs only when the getter is a Level, while Create's version accepts any
     * BlockGetter.
     */
    public void withBlockEntityDo(BlockGetter world, BlockPos pos, Consumer<ElevatorContactBlockEntity> action) {
        if (world instanceof Level level && level.getBlockEntity(pos) instanceof ElevatorContactBlockEntity be) {
            action.accept(be);
        }
    }

    /**
     * The tick is scheduled only on a Level, and this stub's block has no tick handler, so that
     * tick changes no state; Create's block sets POWERING on that tick from the contact's
     * activateBlock flag.
     */
    public void scheduleActivation(LevelAccessor level, BlockPos pos) {
        if (level instanceof Level world) {
            world.scheduleTick(pos, this, 1);
        }
    }
}
