// Stand-in for NeoForge's PlayerInteractEvent: a player using or hitting something at a block.
package net.neoforged.neoforge.event.entity.player;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public abstract class PlayerInteractEvent extends PlayerEvent {
    private final BlockPos pos;

    protected PlayerInteractEvent(Player player, BlockPos pos) {
        super(player);
        this.pos = pos;
    }

    public BlockPos getPos() {
        return pos;
    }

    /** The level the interaction happens in. */
    public Level getLevel() {
        return getEntity().level();
    }

    public static class RightClickBlock extends PlayerInteractEvent implements net.neoforged.bus.api.ICancellableEvent {
        private final net.minecraft.world.InteractionHand hand;

        public RightClickBlock(Player player, BlockPos pos) {
            this(player, net.minecraft.world.InteractionHand.MAIN_HAND, pos, null);
        }

        /**
         * This stub drops the hit result, while NeoForge's event keeps it for getHitVec.
         */
        public RightClickBlock(Player player, net.minecraft.world.InteractionHand hand, BlockPos pos, net.minecraft.world.phys.BlockHitResult hit) {
            super(player, pos);
            this.hand = hand;
        }

        public net.minecraft.world.InteractionHand getHand() {
            return hand;
        }

        /** The stack in the hand used. */
        public net.minecraft.world.item.ItemStack getItemStack() {
            return getEntity().getItemInHand(hand);
        }
    }
}
