// Stand-in for NeoForge's UseItemOnBlockEvent: a player uses an item on a block. A listener may
// cancel it with the result the use then has.
package net.neoforged.neoforge.event.entity.player;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

import org.jetbrains.annotations.Nullable;

/**
 * This stub has no use phase, while NeoForge posts this event once for each phase of the use and
 * reports which phase through getUsePhase.
 */
public class UseItemOnBlockEvent extends Event implements ICancellableEvent {
    private final Level level;
    private final Player player;
    private final InteractionHand hand;
    private final ItemStack itemStack;
    private final BlockHitResult hitResult;
    @Nullable
    private ItemInteractionResult cancellationResult;

    public UseItemOnBlockEvent(Level level, Player player, InteractionHand hand, ItemStack itemStack, BlockHitResult hitResult) {
        this.level = level;
        this.player = player;
        this.hand = hand;
        this.itemStack = itemStack;
        this.hitResult = hitResult;
    }

    public Level getLevel() {
        return level;
    }

    public Player getPlayer() {
        return player;
    }

    public InteractionHand getHand() {
        return hand;
    }

    public ItemStack getItemStack() {
        return itemStack;
    }

    public BlockPos getPos() {
        return hitResult.getBlockPos();
    }

    public BlockHitResult getHitResult() {
        return hitResult;
    }

    public void cancelWithResult(ItemInteractionResult result) {
        cancellationResult = result;
        setCanceled(true);
    }

    @Nullable
    public ItemInteractionResult getCancellationResult() {
        return cancellationResult;
    }
}
