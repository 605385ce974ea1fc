/*
 * Checks the syncing of a ship that a player sees through a portal into another dimension.
 * portalBeforePlayer puts the player in the overworld with a portal 2.5 blocks ahead that leads
 * into the nether, and ship builds a one-block ship near that portal's destination. tick then runs
 * 20 server ticks so the sync can run. One test checks that the player becomes a portal viewer and
 * receives the ship's plot chunks. Another checks that when the player walks to the ship, Sable's
 * own tracking takes it over without sending a second start-tracking packet. The last test checks
 * which dimension is stamped on position packets, whether sent bare, redirected or already named.
 */
package velretix.imm_ptl.core.compat.sable_integration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.ryanhcode.sable.network.packets.tcp.ClientboundStartTrackingSubLevelPacket;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.plot.PlotChunkHolder;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.game.ClientboundPlayerPositionPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

import velretix.imm_ptl.core.TestGame;
import velretix.imm_ptl.core.TestShips;
import velretix.imm_ptl.core.ducks.IEPlayerPositionLookS2CPacket;
import velretix.imm_ptl.core.network.PacketRedirection;
import velretix.imm_ptl.core.portal.Portal;
import velretix.imm_ptl.core.teleportation.ServerTeleportationManager;

/** A ship seen through a portal, in the game started with Sable (a JVM of its own, see mod/pom.xml). */
@Tag("sable")
class IPShipThroughPortalSyncSableTest {
    /**
     * These come from the shared running game, so a test that moves the player or adds a portal
     * must undo it.
     */
    private final MinecraftServer server = TestGame.get().server();
    private final ServerPlayer player = TestGame.get().player();
    private final ServerLevel nether = server.getLevel(Level.NETHER);

    @Test
    void aShipSeenThroughAPortalIsSentToThePlayerRedirectedToItsDimension() {
        // The destination is 900, 80, 900 in the nether, and the ship is placed 5 blocks past it
        // along x, inside the portal's view.
        Portal portal = portalBeforePlayer(7000, new Vec3(900, 80, 900));
        ServerSubLevel ship = ship(50, new Vec3(905, 80, 900));

        tick();

        assertTrue(IPShipThroughPortalSync.getPortalViewers(server, ship.getUniqueId()).contains(player));
        // Every loaded chunk of the ship's plot must have reached the client as a nether chunk,
        // which is what the redirection to the ship's dimension is expected to produce.
        for (PlotChunkHolder holder : ship.getPlot().getLoadedChunks()) {
            assertTrue(Minecraft.getInstance().getConnection().receivedChunks(Level.NETHER).contains(holder.getPos()), "plot chunk " + holder.getPos());
        }
        // The portal is removed so that later tests do not see the ship through it.
        portal.discard();
    }

    /** Walking to a ship held through a portal, the player's Sable tracking takes it over without a second full sync. */
    @Test
    void aShipHeldThroughAPortalIsHandedToSableWithoutBeingSentAgain() {
        Portal portal = portalBeforePlayer(7200, new Vec3(1200, 80, 900));
        ServerSubLevel ship = ship(52, new Vec3(1205, 80, 900));
        // The client's half of Sable notes each time it is told to start tracking the ship, then handles it.
        List<UUID> started = new ArrayList<>();
        // Each start-tracking packet for this ship is noted and then still handled, so the client
        // keeps behaving as Sable would.
        new PayloadRegistrar().playToClient(ClientboundStartTrackingSubLevelPacket.TYPE, (payload, context) -> {
            if (payload.subLevelID().equals(ship.getUniqueId())) {
                started.add(payload.subLevelID());
            }
            payload.handle(() -> Minecraft.getInstance().level);
        });
        // The finally block puts the portal and the player back even if an assertion fails.
        try {
            tick();
            // Exactly one start is expected, sent while the ship was seen through the portal.
            assertEquals(List.of(ship.getUniqueId()), started);

            // Puts the player in the nether at 1203, 2 blocks from the ship at 1205, close enough
            // for Sable to track the ship itself.
            ServerTeleportationManager.of(server).forceTeleportPlayer(player, Level.NETHER, new Vec3(1203, 80, 900));
            tick();

            assertTrue(ship.getTrackingPlayers().contains(player.getUUID()));
            assertFalse(IPShipThroughPortalSync.getPortalViewers(server, ship.getUniqueId()).contains(player));
            // The list still holds one entry, so the hand-over sent no second start.
            assertEquals(List.of(ship.getUniqueId()), started);
        } finally {
            portal.discard();
            // The player goes back to the overworld so later tests find him where they expect.
            ServerTeleportationManager.of(server).forceTeleportPlayer(player, Level.OVERWORLD, new Vec3(0.5, 64, 0.5));
        }
    }

    /** The player in the overworld at x, a portal 2.5 blocks ahead of him into the nether at the destination. */
    private Portal portalBeforePlayer(int x, Vec3 destination) {
        // The portal at x + 3 is 2.5 blocks ahead of the player at x + 0.5, and its plane across z
        // and y faces him.
        ServerTeleportationManager.of(server).forceTeleportPlayer(player, Level.OVERWORLD, new Vec3(x + 0.5, 100, 7000.5));
        Portal portal = new Portal(Portal.ENTITY_TYPE, server.overworld());
        portal.setOriginPos(new Vec3(x + 3, 101, 7000.5));
        portal.setOrientation(new Vec3(0, 0, 1), new Vec3(0, 1, 0));
        portal.setSize(2, 3);
        portal.setDestDim(Level.NETHER);
        portal.setDestination(destination);
        server.overworld().addFreshEntity(portal);
        return portal;
    }

    private ServerSubLevel ship(int index, Vec3 position) {
        // The same slot scheme as the other tests uses 4 chunks per slot. A single stone block at
        // the plot's corner is enough to make a ship.
        int plotChunk = (25_001 + index) * 4;
        nether.setBlock(new BlockPos(plotChunk * 16, 64, 0), Blocks.STONE.defaultBlockState(), 3);
        return TestShips.ship(nether, plotChunk, position);
    }

    private void tick() {
        // 20 ticks is one second of game time.
        for (int i = 0; i < 20; i++) {
            server.tickServer();
        }
    }

    /** A position packet sent to a player, bare or redirected, carries the player's dimension unless it names one already. */
    @Test
    void aPositionPacketIsStampedWithTheDimensionOfThePlayerItGoesTo() {
        ClientboundPlayerPositionPacket bare = new ClientboundPlayerPositionPacket(player.getX(), player.getY(), player.getZ(), 0, 0);
        ClientboundPlayerPositionPacket redirected = new ClientboundPlayerPositionPacket(player.getX(), player.getY(), player.getZ(), 0, 0);
        ClientboundPlayerPositionPacket named = new ClientboundPlayerPositionPacket(player.getX(), player.getY(), player.getZ(), 0, 0);
        ((IEPlayerPositionLookS2CPacket) named).ip_setPlayerDimension(Level.END);

        player.connection.send(bare);
        // The redirected packet is wrapped in the redirection payload, which shows that stamping
        // also reaches packets inside the wrapper.
        player.connection.send(new ClientboundCustomPayloadPacket(new PacketRedirection.Payload(0, redirected)));
        player.connection.send(named);

        // The bare and redirected packets both get the player's current dimension, while the named
        // packet keeps the End.
        assertEquals(player.level().dimension(), ((IEPlayerPositionLookS2CPacket) bare).ip_getPlayerDimension());
        assertEquals(player.level().dimension(), ((IEPlayerPositionLookS2CPacket) redirected).ip_getPlayerDimension());
        assertEquals(Level.END, ((IEPlayerPositionLookS2CPacket) named).ip_getPlayerDimension());
    }
}
