/*
 * The invisible, non-solid block that fills a portal's opening. Its AXIS is the portal's normal
 * axis. It ticks randomly so that placeholders no portal holds any more can be found and cleared.
 */
package velretix.imm_ptl.core.portal;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;

import velretix.imm_ptl.core.compat.IPLonePortalBlocks;

/**
 * Hands random ticks, and neighbour updates on the server, to IPLonePortalBlocks, which decides
 * whether the placeholder at that position is still needed; the block keeps only the AXIS state
 * and the properties of its shared instance.
 */
public class PortalPlaceholderBlock extends Block {
    public static final EnumProperty<Direction.Axis> AXIS = BlockStateProperties.AXIS;

    /**
     * A destroy time of -1 makes the block unbreakable by mining, the huge resistance keeps
     * explosions from removing it, and it drops nothing; every state glows at light level 11.
     */
    public static PortalPlaceholderBlock instance = new PortalPlaceholderBlock(
        Properties.of().noCollission().randomTicks().lightLevel(state -> 11).strength(-1.0F, 3600000.0F).noLootTable()
    );

    public PortalPlaceholderBlock(Properties properties) {
        super(properties);
        named("ip_aeronautics:nether_portal_block");
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // A state holds only the properties its definition lists, so setting AXIS would fail
        // without this.
        builder.add(AXIS);
    }

    @Override
    protected void randomTick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        IPLonePortalBlocks.onRandomTick(level, pos);
    }

    @Override
    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighbourBlock, BlockPos neighbourPos, boolean movedByPiston) {
        // Neighbour updates also run on clients; only the server's are passed on, as the handler
        // takes a ServerLevel.
        if (level instanceof ServerLevel serverLevel) {
            IPLonePortalBlocks.onNeighbourChanged(serverLevel, pos);
        }
    }
}
