package velretix.imm_ptl.core.compat.sable_integration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.plot.PlotChunkHolder;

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
    @Test
    void aShipSeenThroughAPortalIsSentToThePlayerRedirectedToItsDimension() {
        MinecraftServer server = TestGame.get().server();
        ServerPlayer player = TestGame.get().player();
        ServerLevel nether = server.getLevel(Level.NETHER);
        ServerTeleportationManager.of(server).forceTeleportPlayer(player, Level.OVERWORLD, new Vec3(7000.5, 100, 7000.5));
        Portal portal = new Portal(Portal.ENTITY_TYPE, server.overworld());
        portal.setOriginPos(new Vec3(7003, 101, 7000.5));
        portal.setOrientation(new Vec3(0, 0, 1), new Vec3(0, 1, 0));
        portal.setSize(2, 3);
        portal.setDestDim(Level.NETHER);
        portal.setDestination(new Vec3(900, 80, 900));
        server.overworld().addFreshEntity(portal);
        int plotChunk = (25_001 + 50) * 4;
        nether.setBlock(new BlockPos(plotChunk * 16, 64, 0), Blocks.STONE.defaultBlockState(), 3);
        ServerSubLevel ship = TestShips.ship(nether, plotChunk, new Vec3(905, 80, 900));

        for (int i = 0; i < 20; i++) {
            server.tickServer();
        }

        assertTrue(IPShipThroughPortalSync.getPortalViewers(server, ship.getUniqueId()).contains(player));
        for (PlotChunkHolder holder : ship.getPlot().getLoadedChunks()) {
            assertTrue(Minecraft.getInstance().getConnection().receivedChunks(Level.NETHER).contains(holder.getPos()), "plot chunk " + holder.getPos());
        }
        portal.discard();
    }

    /** A position packet sent to a player, bare or redirected, carries the player's dimension unless it names one already. */
    @Test
    void aPositionPacketIsStampedWithTheDimensionOfThePlayerItGoesTo() {
        ServerPlayer player = TestGame.get().player();
        ClientboundPlayerPositionPacket bare = new ClientboundPlayerPositionPacket(1, 2, 3);
        ClientboundPlayerPositionPacket redirected = new ClientboundPlayerPositionPacket(1, 2, 3);
        ClientboundPlayerPositionPacket named = new ClientboundPlayerPositionPacket(1, 2, 3);
        ((IEPlayerPositionLookS2CPacket) named).ip_setPlayerDimension(Level.END);

        player.connection.send(bare);
        player.connection.send(new ClientboundCustomPayloadPacket(new PacketRedirection.Payload(0, redirected)));
        player.connection.send(named);

        assertEquals(player.level().dimension(), ((IEPlayerPositionLookS2CPacket) bare).ip_getPlayerDimension());
        assertEquals(player.level().dimension(), ((IEPlayerPositionLookS2CPacket) redirected).ip_getPlayerDimension());
        assertEquals(Level.END, ((IEPlayerPositionLookS2CPacket) named).ip_getPlayerDimension());
    }
}
