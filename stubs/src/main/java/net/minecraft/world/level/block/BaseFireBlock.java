// Stand-in for Minecraft's BaseFireBlock: fire. Placed in the overworld or the nether it asks
// (through NeoForge's PortalSpawnEvent) whether a portal lights there; vanilla's own nether portal
// block is not stood in, so only the event's listeners can light one.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.BlockEvent;

public abstract class BaseFireBlock extends Block {
    protected BaseFireBlock(Properties properties) {
        super(properties);
    }

    /** The fire for that position. */
    public static BlockState getState(BlockGetter level, BlockPos pos) {
        return Blocks.FIRE.defaultBlockState();
    }

    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
        if (!oldState.is(state.getBlock()) && !level.isClientSide()
            && (level.dimension() == Level.OVERWORLD || level.dimension() == Level.NETHER)) {
            NeoForge.EVENT_BUS.post(new BlockEvent.PortalSpawnEvent(level, pos, state));
        }
    }
}
