// Stand-in for Catnip's PlacementOffset: where a placement helper puts the block, and how it
// changes the placed state; or a failed placement.
package net.createmod.catnip.placement;

import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

public class PlacementOffset {
    private final boolean success;
    private final BlockPos pos;
    private final Function<BlockState, BlockState> stateTransform;

    private PlacementOffset(boolean success, BlockPos pos, Function<BlockState, BlockState> stateTransform) {
        this.success = success;
        this.pos = pos;
        this.stateTransform = stateTransform;
    }

    public static PlacementOffset fail() {
        return new PlacementOffset(false, BlockPos.ZERO, Function.identity());
    }

    public static PlacementOffset success(Vec3i pos, Function<BlockState, BlockState> stateTransform) {
        return new PlacementOffset(true, new BlockPos(pos), stateTransform);
    }

    public boolean isSuccessful() {
        return success;
    }

    public BlockPos getBlockPos() {
        return pos;
    }

    /** The same placement at another position. */
    public PlacementOffset at(Vec3i pos) {
        return new PlacementOffset(success, new BlockPos(pos), stateTransform);
    }

    /** Places the item's block, transformed, at the position if that can be replaced. */
    public ItemInteractionResult placeInWorld(Level world, BlockItem blockItem, Player player, InteractionHand hand, BlockHitResult ray) {
        if (!success || !world.getBlockState(pos).canBeReplaced()) {
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        }
        if (world.isClientSide()) {
            return ItemInteractionResult.SUCCESS;
        }
        world.setBlock(pos, stateTransform.apply(blockItem.getBlock().defaultBlockState()), 3);
        return ItemInteractionResult.SUCCESS;
    }
}
