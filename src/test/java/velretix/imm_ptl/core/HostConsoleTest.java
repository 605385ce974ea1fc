/*
 * Checks that console lines run as the test player's commands. A relative /setblock places
 * obsidian one block under the player. A bad block id leaves that block as it was and only sends
 * an error, and both messages reach the player in order.
 */
package velretix.imm_ptl.core;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.fml.loading.StandInLauncher;

import org.junit.jupiter.api.Test;

class HostConsoleTest {
    @Test
    void aTypedCommandLineRunsAsThePlayersCommand() {
        StandInLauncher game = TestGame.get();
        ServerPlayer player = game.player();
        BlockPos below = BlockPos.containing(player.position()).below();
        // Counting messages first lets the check look only at what these two commands sent.
        int before = player.getMessages().size();

        game.run("/setblock ~ ~-1 ~ minecraft:obsidian");
        game.run("/setblock ~ ~-1 ~ no_such_block");

        assertEquals(Blocks.OBSIDIAN, player.serverLevel().getBlockState(below).getBlock());
        List<String> sent = player.getMessages().subList(before, player.getMessages().size()).stream()
            .map(Component::getString).toList();
        assertEquals(List.of("Changed the block at " + below.getX() + ", " + below.getY() + ", " + below.getZ(),
            "Unknown block type 'minecraft:no_such_block'"), sent);
    }
}
