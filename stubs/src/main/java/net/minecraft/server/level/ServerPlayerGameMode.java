// Stand-in for Minecraft's ServerPlayerGameMode: a player using an item on a block. NeoForge's
// right-click event goes first, then its UseItemOnBlockEvent (a listener may cancel it with the
// use's result); then the item is used (blocks' own use actions are not stood in).
package net.minecraft.server.level;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.entity.player.UseItemOnBlockEvent;

public class ServerPlayerGameMode {
    public InteractionResult useItemOn(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand, BlockHitResult hit) {
        if (NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(player, hand, hit.getBlockPos(), hit)).isCanceled()) {
            return InteractionResult.PASS;
        }
        UseItemOnBlockEvent use = NeoForge.EVENT_BUS.post(new UseItemOnBlockEvent(level, player, hand, stack, hit));
        if (use.isCanceled()) {
            return switch (use.getCancellationResult()) {
                case SUCCESS -> InteractionResult.SUCCESS;
                case CONSUME, CONSUME_PARTIAL -> InteractionResult.CONSUME;
                case FAIL -> InteractionResult.FAIL;
                default -> InteractionResult.PASS;
            };
        }
        return stack.useOn(new UseOnContext(player, hand, hit));
    }
}
