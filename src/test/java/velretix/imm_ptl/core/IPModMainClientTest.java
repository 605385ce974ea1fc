/*
 * Checks the client as the game starts it. Joining logs the hook summary, selects the stencil
 * renderer and registers the client's level with ClientWorldLoader. The client command switches
 * the renderer both ways and reports the choice, and disconnecting drops the client worlds and the
 * queued tasks.
 */
package velretix.imm_ptl.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.neoforged.fml.loading.StandInLauncher;
import net.neoforged.neoforge.client.ClientCommandHandler;

import org.junit.jupiter.api.Test;

/**
 * The client as the game starts it: IPModMainClient.init on client setup, then the player joins.
 */
class IPModMainClientTest {
    @Test
    void theClientStartsWithTheStencilRendererItsCommandAndItsWorldsAndCleansUpOnLeaving() {
        StandInLauncher game = TestGame.get();
        Minecraft minecraft = Minecraft.getInstance();
        // Joining runs the mixin report, which logs its summary.
        String log = TestGame.logOf(() -> minecraft.joinLocalServer(game.player()));
        assertTrue(log.contains("hooks matched"), log);
        assertSame(IPCGlobal.rendererUsingStencil, IPCGlobal.renderer);
        assertTrue(ClientWorldLoader.getIsInitialized());
        assertTrue(ClientWorldLoader.getClientWorlds().contains(minecraft.level));

        // A true result shows the command was handled; the last chat message is its report.
        assertTrue(ClientCommandHandler.runCommand("/ip_aeronautics_client renderer frame_buffer"));
        assertSame(IPCGlobal.rendererUsingFrameBuffer, IPCGlobal.renderer);
        List<Component> messages = minecraft.player.getMessages();
        assertEquals("Portal renderer: frame_buffer", messages.get(messages.size() - 1).getString());
        // Switching back restores the renderer that joining selected.
        ClientCommandHandler.runCommand("/ip_aeronautics_client renderer stencil");
        assertSame(IPCGlobal.rendererUsingStencil, IPCGlobal.renderer);

        // Leaving the world drops the client's worlds and the tasks still waiting for a tick.
        boolean[] ran = {false};
        IPGlobal.CLIENT_TASK_LIST.addTask(() -> ran[0] = true);
        minecraft.disconnect();
        assertFalse(ClientWorldLoader.getIsInitialized());
        assertTrue(ClientWorldLoader.getClientWorlds().isEmpty());
        // Rejoining and ticking gives the task list a run; ran staying false shows the disconnect
        // discarded the task rather than leaving it for the next tick.
        minecraft.joinLocalServer(game.player());
        minecraft.tick();
        assertFalse(ran[0]);
    }
}
