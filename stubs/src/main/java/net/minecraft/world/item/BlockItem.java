// Stand-in for Minecraft's BlockItem: the item that places a block.
package net.minecraft.world.item;

import net.minecraft.world.level.block.Block;

public class BlockItem extends Item {
    private final Block block;

    public BlockItem(Block block, Properties properties) {
        super(properties);
        this.block = block;
        BY_BLOCK.put(block, this);
        named(block.toString());
    }

    /** Places the block in front of the clicked face, where that is replaceable. */
    @Override
    public net.minecraft.world.InteractionResult useOn(net.minecraft.world.item.context.UseOnContext context) {
        net.minecraft.core.BlockPos at = context.getClickedPos().relative(context.getClickedFace());
        if (!context.getLevel().getBlockState(at).canBeReplaced()) {
            return net.minecraft.world.InteractionResult.FAIL;
        }
        context.getLevel().setBlockAndUpdate(at, block.defaultBlockState());
        return net.minecraft.world.InteractionResult.SUCCESS;
    }

    public Block getBlock() {
        return block;
    }
}
