// Stand-in for Create's TrackBlock: a flat track of some shape; with HAS_BE it keeps a block
// entity (which binds portal tracks). A placed track asks for a tick, in which it joins the track
// graph; a portal track whose portal goes runs straight again.
package com.simibubi.create.content.trains.track;

import java.util.List;

import com.simibubi.create.api.contraption.train.PortalTrackProvider;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public class TrackBlock extends Block implements EntityBlock {
    public static final EnumProperty<TrackShape> SHAPE = EnumProperty.create("shape", TrackShape.class);
    public static final BooleanProperty HAS_BE = BooleanProperty.create("turn");

    public TrackBlock(Properties properties) {
        super(properties);
        registerDefaultState(defaultBlockState().setValue(SHAPE, TrackShape.ZO).setValue(HAS_BE, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(SHAPE, HAS_BE);
    }

    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
        level.scheduleTick(pos, this, 1);
    }

    /** The placed track joins the track graph: the walk from it discovers the graph's nodes. */
    @Override
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        TrackPropagator.onRailAdded(level, pos, state);
    }

    /** A portal track whose portal block is gone runs straight on again. */
    @Override
    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighbourBlock, BlockPos neighbourPos, boolean movedByPiston) {
        TrackShape shape = state.getValue(SHAPE);
        if (!shape.isPortal()) {
            return;
        }
        Vec3 axis = shape.getAxes().get(0);
        BlockPos portal = pos.offset((int) axis.x, 0, (int) axis.z);
        if (PortalTrackProvider.REGISTRY.get(level.getBlockState(portal).getBlock()) == null) {
            level.setBlock(pos, state.setValue(SHAPE, axis.x != 0 ? TrackShape.XO : TrackShape.ZO), 3);
        }
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return state.getValue(HAS_BE) ? new TrackBlockEntity(pos, state) : null;
    }

    /** How high above the block's bottom the rails run at its middle. */
    public double getElevationAtCenter(BlockGetter world, BlockPos pos, BlockState state) {
        return 0;
    }

    public List<Vec3> getTrackAxes(BlockGetter world, BlockPos pos, BlockState state) {
        return state.getValue(SHAPE).getAxes();
    }
}
