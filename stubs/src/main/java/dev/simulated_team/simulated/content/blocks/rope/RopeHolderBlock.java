// Stand-in for Simulated's rope holder block (simulated:rope_holder): the block whose block entity
// holds one end of a rope.
package dev.simulated_team.simulated.content.blocks.rope;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class RopeHolderBlock extends Block implements EntityBlock {
    public static final RopeHolderBlock BLOCK = new RopeHolderBlock(Properties.of());

    static {
        BLOCK.named("simulated:rope_holder");
    }

    public RopeHolderBlock(Properties properties) {
        super(properties);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new RopeHolderBlockEntity(pos, state);
    }
}
