// Stand-in for Create's SawBlock: a saw facing the block it cuts.
package com.simibubi.create.content.kinetics.saw;

import com.simibubi.create.content.kinetics.base.DirectionalKineticBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Unlike Create's saw, this stub hurts no entity touching it.
 */
public class SawBlock extends DirectionalKineticBlock {

    public SawBlock(Properties properties) {
        super(properties);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new SawBlockEntity(pos, state);
    }
}
