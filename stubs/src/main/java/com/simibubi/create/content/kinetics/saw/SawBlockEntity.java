// Stand-in for Create's SawBlockEntity: breaks the block in front of the saw; when that block bears
// a column of the same block (a trunk), the column falls as items thrown away from the saw.
package com.simibubi.create.content.kinetics.saw;

import com.simibubi.create.content.kinetics.base.BlockBreakingKineticBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public class SawBlockEntity extends BlockBreakingKineticBlockEntity {
    public static final BlockEntityType<SawBlockEntity> TYPE = new BlockEntityType<>("create:saw");

    public SawBlockEntity(BlockPos pos, BlockState state) {
        super(TYPE, pos, state);
    }

    @Override
    protected BlockPos getBreakingPos() {
        return inFront(getBlockState().getValue(SawBlock.FACING));
    }

    @Override
    public void onBlockBroken(BlockState state) {
        super.onBlockBroken(state);
        for (BlockPos above = breakingPos.above(); level.getBlockState(above) == state; above = above.above()) {
            level.setBlock(above, Blocks.AIR.defaultBlockState(), 3);
            dropItemFromCutTree(above, new ItemStack(new BlockItem(state.getBlock(), new Item.Properties())));
        }
    }

    /** Drops a felled block's item at its place, thrown along the cut, faster the farther it fell from. */
    public void dropItemFromCutTree(BlockPos pos, ItemStack stack) {
        Vec3 at = Vec3.atCenterOf(pos);
        ItemEntity entity = new ItemEntity(level, at.x, at.y, at.z, stack);
        double distance = at.distanceTo(Vec3.atCenterOf(breakingPos));
        entity.setDeltaMovement(Vec3.atLowerCornerOf(breakingPos.subtract(worldPosition)).scale(distance / 20.0));
        level.addFreshEntity(entity);
    }
}
