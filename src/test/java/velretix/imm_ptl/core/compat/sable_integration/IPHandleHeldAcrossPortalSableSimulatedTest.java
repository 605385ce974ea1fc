package velretix.imm_ptl.core.compat.sable_integration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import dev.ryanhcode.sable.api.sublevel.ClientSubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3d;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.simulated_team.simulated.content.blocks.handle.ClientHandleHandler;
import dev.simulated_team.simulated.index.SimTags;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

import velretix.imm_ptl.core.ClientWorldLoader;
import velretix.imm_ptl.core.TestGame;
import velretix.imm_ptl.core.TestShips;
import velretix.imm_ptl.core.portal.Portal;
import velretix.imm_ptl.core.render.PortalViewScene;
import velretix.imm_ptl.core.teleportation.ServerTeleportationManager;

/**
 * The client grabs a handle on a ship it sees through a portal into the nether: its hold is sent
 * with the portal, and the server holds the ship from the player's world.
 */
@Tag("sable-simulated")
class IPHandleHeldAcrossPortalSableSimulatedTest {
    @Test
    void aHandleSeenThroughAPortalIsHeldAcrossIt() {
        MinecraftServer server = TestGame.get().server();
        ServerLevel overworld = server.overworld();
        ServerLevel nether = server.getLevel(Level.NETHER);
        ServerPlayer player = TestGame.get().player();
        ServerTeleportationManager.of(server).forceTeleportPlayer(player, Level.OVERWORLD, new Vec3(3000.5, 100, 3001.5));
        int plotChunk = (25_100 + 7) * 4;
        // The ship's plot block (plotChunk * 16 + 1, 65, 1) stands at (600, 101, 2998) in the nether.
        ServerSubLevel ship = TestShips.ship(nether, plotChunk, new Vec3(599, 100, 2997));
        // A portal 1.5 blocks before the player, facing them, into the nether before the handle.
        Portal portal = PortalViewScene.portal(overworld, new Vec3(3000.5, 102, 3000), Level.NETHER, new Vec3(600.5, 102, 3000));

        Minecraft minecraft = Minecraft.getInstance();
        minecraft.joinLocalServer(player);
        minecraft.player.moveTo(3000.5, 100, 3001.5, 180, 0);
        Portal seen = PortalViewScene.portal(minecraft.level, portal.getOriginPos(), Level.NETHER, portal.getDestPos());
        seen.setUUID(portal.getUUID());
        ClientLevel clientNether = ClientWorldLoader.getWorld(Level.NETHER);
        ClientSubLevelContainer ships = ClientSubLevelContainer.getContainer(clientNether);
        (ships != null ? ships : new ClientSubLevelContainer(clientNether)).addSubLevel(new ClientSubLevel(clientNether, ship.getUniqueId(),
            new ChunkPos(plotChunk, 0), 4, new BoundingBox3d(plotChunk * 16, 64, 0, plotChunk * 16 + 4, 68, 4), ship.logicalPose()));
        Block handleBlock = new Block(BlockBehaviour.Properties.of());
        handleBlock.tags.add(SimTags.Blocks.HANDLES);
        BlockPos handle = new BlockPos(plotChunk * 16 + 1, 65, 1);
        clientNether.setBlock(handle, handleBlock.defaultBlockState(), 3);

        ClientHandleHandler handler = new ClientHandleHandler();
        try {
            handler.clientTick(minecraft.level, minecraft.player);
            assertEquals(handle, handler.getInteractionPos());
            // The server took the hold through the portal: packets naming the handle act in the nether.
            assertSame(nether, IPHandlePortals.packetLevel(player, handle, overworld));
            // The handle, 2.5 blocks away through the portal, stays held; out of reach it is let go.
            handler.clientTick(minecraft.level, minecraft.player);
            assertEquals(handle, handler.getInteractionPos());
            minecraft.player.moveTo(3000.5, 100, 3010.5);
            handler.clientTick(minecraft.level, minecraft.player);
            assertNull(handler.getInteractionPos());
        } finally {
            portal.discard();
            seen.discard();
            IPHandlePortals.reset();
        }
    }
}
