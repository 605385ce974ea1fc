package velretix.imm_ptl.core.compat.create_integration;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.ryanhcode.offroad.handlers.client.MultiMiningClientHandler;
import dev.ryanhcode.offroad.network.borehead_bearing.ClientboundMultiMiningSync;

import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

import velretix.imm_ptl.core.ClientWorldLoader;

/**
 * Offroad's multi-mining cracks in a world the client sees through a portal age with that world's
 * ticks, as they do in the player's own world.
 */
@Tag("create")
class IPBoreheadPortalsClientTest {
    @Test
    void cracksInARemoteWorldAgeWithItsTicks() {
        CreateScenes.server();
        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel home = minecraft.level;
        ClientLevel remote = ClientWorldLoader.getWorld(home.dimension() == Level.NETHER ? Level.END : Level.NETHER);
        BlockPos mined = new BlockPos(3, 60, 3);
        ClientboundMultiMiningSync sync = new ClientboundMultiMiningSync(Map.of(mined, 4));
        MultiMiningClientHandler.handle(sync, remote);
        MultiMiningClientHandler.handle(sync, home);

        assertEquals(4, MultiMiningClientHandler.stageAt(remote, mined));
        for (int i = 0; i < 21; i++) {
            minecraft.tick();
        }
        // Past a second without a sync the remote crack is gone; the player's own world is ticked
        // by Offroad's own client tick, not through the portal worlds.
        assertEquals(-1, MultiMiningClientHandler.stageAt(remote, mined));
        assertEquals(4, MultiMiningClientHandler.stageAt(home, mined));
    }
}
