package velretix.imm_ptl.core.compat.sable_straddle.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import dev.ryanhcode.sable.api.sublevel.ClientSubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3d;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.network.packets.ClientboundSableSnapshotDualPacket;
import dev.ryanhcode.sable.network.packets.tcp.ClientboundStartTrackingSubLevelPacket;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.joml.Vector3f;

import velretix.imm_ptl.core.ClientWorldLoader;
import velretix.imm_ptl.core.TestShips;
import velretix.imm_ptl.core.compat.sable_straddle.IPPortalSimilarity;

/**
 * With Sable, the copy of a ship handing off through a portal is held when its slot is removed,
 * and let go on the client tick after its copy in the destination world has render data.
 */
@Tag("sable")
class IPStraddleHandoffLatchSableTest {
    private static final Minecraft MINECRAFT = Minecraft.getInstance();

    @Test
    void theOldCopyIsKeptUntilTheNewOneIsBuilt() {
        int plotChunkX = 100_093;
        ClientSubLevel ship = heldShip(plotChunkX);
        ClientLevel nether = ClientWorldLoader.getWorld(Level.NETHER);
        ClientSubLevel copy = new ClientSubLevel(nether, ship.getUniqueId(), new ChunkPos(plotChunkX, 0), 4, blocks(plotChunkX), ship.logicalPose());
        new ClientSubLevelContainer(nether).addSubLevel(copy);
        MINECRAFT.tick();
        assertTrue(IPStraddleHandoffLatch.isPending(ship.getUniqueId()));
        assertSame(ship, ClientSubLevelContainer.getContainer(MINECRAFT.level).getSubLevel(plotChunkX, 0));

        copy.updateRenderData();
        MINECRAFT.tick();
        assertFalse(IPStraddleHandoffLatch.isPending(ship.getUniqueId()));
        assertNull(ClientSubLevelContainer.getContainer(MINECRAFT.level).getSubLevel(plotChunkX, 0));
    }

    /** The start-tracking packet of a held ship in its own slot lets the held copy go before the new one is added. */
    @Test
    void trackingTheShipAgainInItsSlotReleasesTheHeldCopy() {
        int plotChunkX = 100_097;
        ClientSubLevel ship = heldShip(plotChunkX);
        ClientLevel level = MINECRAFT.level;
        new ClientboundStartTrackingSubLevelPacket(ChunkPos.asLong(plotChunkX, 0), ship.getUniqueId(), new ChunkPos(plotChunkX, 0), 4,
            blocks(plotChunkX), ship.logicalPose()).handle(() -> level);
        assertFalse(IPStraddleHandoffLatch.isPending(ship.getUniqueId()));
        assertNotSame(ship, ClientSubLevelContainer.getContainer(level).getSubLevel(plotChunkX, 0));
        assertTrue(ship.isRemoved());
    }

    /**
     * The new copy in the nether, linked when the old one is held, is drawn on the overworld's
     * snapshot clock (its tick 21 matching the overworld's 505) and eases 0.1 tick a tick back to its own.
     */
    @Test
    void theNewCopyIsDrawnOnTheHeldWorldsTimelineThenOnItsOwn() {
        int plotChunkX = 100_200;
        ClientSubLevel ship = TestShips.clientShipInSession(plotChunkX);
        Pose3d start = new Pose3d(ship.logicalPose());
        IPPortalSimilarity map = IPStraddleClientSessions.renderSessionsOf(ship).getFirst().map();
        ClientLevel overworld = MINECRAFT.level;
        ClientLevel nether = ClientWorldLoader.getWorld(Level.NETHER);
        ClientSubLevel copy = new ClientSubLevel(nether, ship.getUniqueId(), new ChunkPos(plotChunkX, 0), 4, blocks(plotChunkX), map.mapPose(ship.logicalPose()));
        new ClientSubLevelContainer(nether).addSubLevel(copy);
        for (int tick = 500; tick <= 505; tick++) {
            snapshot(tick, ship, heldPose(start, tick)).handle(() -> overworld);
        }
        for (int tick = 20; tick <= 23; tick++) {
            snapshot(tick, ship, map.mapPose(heldPose(start, tick + 484))).handle(() -> nether);
        }
        assertTrue(IPStraddleHandoffLatch.deferRemoval(overworld, plotChunkX, 0));

        for (int tick = 24; tick < 50; tick++) {
            snapshot(tick, ship, map.mapPose(heldPose(start, tick + 484))).handle(() -> nether);
            MINECRAFT.tick();
            // the borrowed pointer: 21 + 1 a tick, closing 0.1 a tick on its own one, the newest tick
            double pointer = Math.min(tick, 21 + (tick - 23) * 1.1);
            assertEquals(map.mapPose(heldPose(start, pointer + 484)).position().x(), copy.logicalPose().position().x(), 1e-6, "tick " + tick);
        }
    }

    private static ClientboundSableSnapshotDualPacket snapshot(int tick, ClientSubLevel ship, Pose3d pose) {
        return new ClientboundSableSnapshotDualPacket(tick, List.of(new ClientboundSableSnapshotDualPacket.Entry(
            ship.plotCoordinate(), pose, new Vector3f(), new Vector3f())));
    }

    /** The held ship's pose at the overworld's tick: one block further along x a tick from tick 500. */
    private static Pose3d heldPose(Pose3d start, double tick) {
        Pose3d pose = new Pose3d(start);
        pose.position().add(tick - 500, 0, 0);
        return pose;
    }

    /** A ship in the overworld's client copy, in a straddle session into the nether, held as its slot is removed. */
    private static ClientSubLevel heldShip(int plotChunkX) {
        ClientSubLevel ship = TestShips.clientShipInSession(plotChunkX);
        assertTrue(IPStraddleHandoffLatch.deferRemoval(MINECRAFT.level, plotChunkX, 0));
        return ship;
    }

    private static BoundingBox3d blocks(int plotChunkX) {
        return new BoundingBox3d(plotChunkX * 16, 64, 0, plotChunkX * 16 + 4, 68, 4);
    }
}
