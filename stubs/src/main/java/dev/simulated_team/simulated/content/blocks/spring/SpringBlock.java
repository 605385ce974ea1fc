// Stand-in for Simulated's SpringBlock: a block with a spring end; before its ship moves the
// spring lets go of its partner so it is tied again where the partner lands.
package dev.simulated_team.simulated.content.blocks.spring;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

public class SpringBlock extends Block implements EntityBlock {
    public SpringBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new SpringBlockEntity(pos, state);
    }

    /** Before the block moves from oldPos in one level to newPos in another. */
    public void beforeMove(Level oldLevel, Level newLevel, BlockState state, BlockPos oldPos, BlockPos newPos) {
        if (oldLevel.getBlockEntity(oldPos) instanceof SpringBlockEntity spring) {
            spring.setChanged();
        }
    }
}
