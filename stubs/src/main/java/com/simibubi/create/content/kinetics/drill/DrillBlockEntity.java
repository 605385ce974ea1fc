// Stand-in for Create's DrillBlockEntity: breaks the block in front of the drill.
package com.simibubi.create.content.kinetics.drill;

import com.simibubi.create.content.kinetics.base.BlockBreakingKineticBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class DrillBlockEntity extends BlockBreakingKineticBlockEntity {
    public static final BlockEntityType<DrillBlockEntity> TYPE = new BlockEntityType<>("create:drill");

    public DrillBlockEntity(BlockPos pos, BlockState state) {
        super(TYPE, pos, state);
    }

    @Override
    protected BlockPos getBreakingPos() {
        return inFront(getBlockState().getValue(DrillBlock.FACING));
    }

    @Override
    public void onBlockBroken(BlockState state) {
        if (!optimiseCobbleGen(state)) {
            super.onBlockBroken(state);
        }
    }

    /**
     * Whether the block is one a fluid generator makes again at once, which is then only harvested;
     * the stand-in world has no fluid blocks, so none is.
     */
    public boolean optimiseCobbleGen(BlockState state) {
        return false;
    }
}
