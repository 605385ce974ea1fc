/*
 * Places a player on a test server and asks ImmPtlChunkTracking which chunks that player watches.
 * Each test first puts the player at the overworld origin with forceTeleportPlayer. It then adds
 * portals or extra loaders and calls tickServer, so tracking is recomputed before any assertion.
 * Removing those sources and ticking again must drop the watches they caused.
 */
package velretix.imm_ptl.core.chunk_loading;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

import velretix.imm_ptl.core.TestGame;
import velretix.imm_ptl.core.portal.Portal;
import velretix.imm_ptl.core.render.PortalViewScene;
import velretix.imm_ptl.core.teleportation.ServerTeleportationManager;

class ImmPtlChunkTrackingTest {
    private final MinecraftServer server = TestGame.get().server();
    private final ServerPlayer player = TestGame.get().player();

    @Test
    void playersWatchWhatTheySeeDirectlyThroughPortalsAndByExtraLoaders() {
        ServerTeleportationManager.of(server).forceTeleportPlayer(player, Level.OVERWORLD, new Vec3(0.5, 64, 0.5));
        Portal portal = new Portal(Portal.ENTITY_TYPE, server.overworld());
        portal.setOriginPos(new Vec3(3, 65, 0.5));
        portal.setOrientation(new Vec3(0, 0, 1), new Vec3(0, 1, 0));
        portal.setSize(2, 3);
        portal.setDestDim(Level.NETHER);
        portal.setDestination(new Vec3(800, 70, -800));
        server.overworld().addFreshEntity(portal);
        // A loader for chunk 100, 100 of the end, added for this player only rather than through a
        // portal.
        ChunkLoader extra = new ChunkLoader(Level.END, 100, 100, 0);
        ImmPtlChunkTracking.addPerPlayerAdditionalChunkLoader(player, extra);
        server.tickServer();

        assertTrue(ImmPtlChunkTracking.isPlayerWatchingChunk(player, Level.OVERWORLD, 0, 0));
        // The portal leads to 800, -800, which lies in chunk 800 / 16 = 50 and -800 / 16 = -50, so
        // the nether side is watched.
        assertTrue(ImmPtlChunkTracking.isPlayerWatchingChunk(player, Level.NETHER, 50, -50));
        // Chunk 40, -50 is 10 chunks from the watched 50, -50, so a radius of 10 reaches it;
        // nether chunk 0, 0 is far from anything watched, so radius 2 does not.
        assertTrue(ImmPtlChunkTracking.isPlayerWatchingChunkWithinRadius(player, Level.NETHER, 40, -50, 10));
        assertFalse(ImmPtlChunkTracking.isPlayerWatchingChunkWithinRadius(player, Level.NETHER, 0, 0, 2));
        assertEquals(1, ImmPtlChunkTracking.getPlayersViewingChunk(Level.END, 100, 100).count());
        assertTrue(ImmPtlChunkTracking.getWatchRecordForChunk(Level.END, 100, 100).get(player).isLoadedToPlayer);
        // The record marks the chunk as loaded to the player, and the player's connection lists it
        // among the chunks sent.
        assertTrue(player.connection.sentChunks().contains(new ChunkPos(100, 100)));

        portal.discard();
        ImmPtlChunkTracking.removePerPlayerAdditionalChunkLoader(player, extra);
        server.tickServer();
        assertFalse(ImmPtlChunkTracking.isPlayerWatchingChunk(player, Level.NETHER, 50, -50));
        // With the loader gone and a tick run, the end chunk has no watch record left.
        assertEquals(null, ImmPtlChunkTracking.getWatchRecordForChunk(Level.END, 100, 100));
    }

    @Test
    void aPortalSeenThroughAPortalHasItsFarSideWatchedToo() {
        ServerTeleportationManager.of(server).forceTeleportPlayer(player, Level.OVERWORLD, new Vec3(0.5, 64, 0.5));
        Portal near = PortalViewScene.portal(server.overworld(), new Vec3(0.5, 65, 5), Level.NETHER, new Vec3(-800, 70, 800));
        Portal beyond = PortalViewScene.portal(server.getLevel(Level.NETHER), new Vec3(-800, 70, 810), Level.END, new Vec3(1600, 70, 1600));
        server.tickServer();

        // The second portal stands 10 blocks past where the first leads, and its destination 1600,
        // 1600 falls in end chunk 100, 100, which only the chain of two portals can reach.
        assertTrue(ImmPtlChunkTracking.isPlayerWatchingChunk(player, Level.END, 100, 100));
        near.discard();
        beyond.discard();
        server.tickServer();
    }
}
