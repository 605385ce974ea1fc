/*
 * Checks that a block interaction event reports the level held in the thread-local
 * BlockManipulationServer.REDIRECT_CONTEXT while it holds a context, and the player's own level
 * otherwise; the finally removes the context so later code on this thread sees no redirect.
 */
package velretix.imm_ptl.core.block_manipulation;

import static org.junit.jupiter.api.Assertions.assertSame;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

import org.junit.jupiter.api.Test;

import velretix.imm_ptl.core.TestGame;

class BlockManipulationServerTest {
    @Test
    void anInteractionEventReportsTheLevelActedOnThroughAPortal() {
        ServerPlayer player = TestGame.get().player();
        ServerLevel end = TestGame.get().server().getLevel(Level.END);
        PlayerInteractEvent event = new PlayerInteractEvent.RightClickBlock(player, BlockPos.ZERO);
        // With no context set, the event falls back to the player's level.
        assertSame(player.level(), event.getLevel());

        BlockManipulationServer.REDIRECT_CONTEXT.set(new BlockManipulationServer.Context(end, player));
        try {
            assertSame(end, event.getLevel());
        } finally {
            BlockManipulationServer.REDIRECT_CONTEXT.remove();
        }
    }
}
