package velretix.imm_ptl.core.compat.sable_integration;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.UUID;

import dev.ryanhcode.sable.api.sublevel.ClientSubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3d;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.network.packets.tcp.ClientboundFinalizeSubLevelPacket;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.render.SubLevelRenderData;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.ChunkPos;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

import velretix.imm_ptl.core.TestGame;

/**
 * With Sable loaded the client start runs the ship render watchdog: a ship finalized with no
 * render data (its finalize handled before the client had it) gets it a second of client ticks
 * later; a ship finalized again keeps its render data, rebuilt.
 */
@Tag("sable")
class IPShipRenderWatchdogSableTest {
    @Test
    void aFinalizedShipWithNoRenderDataGetsItASecondLater() {
        Minecraft minecraft = Minecraft.getInstance();
        minecraft.joinLocalServer(TestGame.get().player());
        ClientLevel level = minecraft.level;
        int plotX = 100_095 * 16;
        Pose3d pose = new Pose3d();
        pose.rotationPoint().set(plotX, 64, 0);
        ClientSubLevel ship = new ClientSubLevel(level, UUID.randomUUID(), new ChunkPos(100_095, 0), 4,
            new BoundingBox3d(plotX, 64, 0, plotX + 4, 68, 4), pose);
        // The finalize arrives before the client has the ship, so nothing is built then.
        ClientboundFinalizeSubLevelPacket finalize = new ClientboundFinalizeSubLevelPacket(ChunkPos.asLong(100_095, 0));
        finalize.handle(() -> level);
        new ClientSubLevelContainer(level).addSubLevel(ship);
        for (int tick = 0; tick < 19; tick++) {
            minecraft.tick();
        }
        assertNull(ship.getRenderData());
        minecraft.tick();
        SubLevelRenderData built = ship.getRenderData();
        assertNotNull(built);

        // A second finalize rebuilds the ship's render data in place.
        finalize.handle(() -> level);
        assertSame(built, ship.getRenderData());
    }
}
