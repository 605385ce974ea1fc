// Stand-in for Let It Walk's walker core block: the block that holds a walker core block entity and
// ticks it on the server.
package dev.letitwalk.content;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Block that holds a walker core block entity and, on the server only, ticks it through
 * serverTick.
 */
public class WalkerCoreBlock extends Block implements EntityBlock {
    public static final Block INSTANCE = new WalkerCoreBlock().named("let_it_walk:walker_core");

    private WalkerCoreBlock() {
        super(BlockBehaviour.Properties.of());
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new WalkerCoreBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        return level.isClientSide() ? null : (tickLevel, pos, tickState, core) -> ((WalkerCoreBlockEntity) core).serverTick();
    }
}
