/*
 * Checks that Sable plot chunks in the client chunk map are bound to their ship's plot. One chunk
 * is put in the map before the ship exists and one after, then the early one is dropped. The plot
 * begins at chunk (100_112, 0), so plot-local (x, z) is (chunkX - 100_112, chunkZ). The early
 * chunk (100_113, 1) is local (1, 1), and the late chunk (100_112, 0) is local (0, 0).
 */
package velretix.imm_ptl.core.compat.sable_integration;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import dev.ryanhcode.sable.api.sublevel.ClientSubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3d;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;
import dev.ryanhcode.sable.sublevel.plot.PlotChunkHolder;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

import velretix.imm_ptl.core.TestGame;

/**
 * A ship's plot chunks sent to the client are bound to its plot through the client chunk map: those
 * that came before the ship when it is added, later ones as they come; a dropped one is unbound.
 */
@Tag("sable")
class IPSableClientPlotChunksSableTest {
    @Test
    void plotChunksOfTheChunkMapAreBoundToTheirShip() {
        Minecraft minecraft = Minecraft.getInstance();
        minecraft.joinLocalServer(TestGame.get().player());
        ClientLevel level = minecraft.level;
        ClientSubLevelContainer container = new ClientSubLevelContainer(level);
        ChunkPos early = new ChunkPos(100_113, 1);
        ChunkPos late = new ChunkPos(100_112, 0);
        // replaceWithPacketData puts a chunk into the client map as a chunk packet would, before
        // any ship claims it.
        level.getChunkSource().replaceWithPacketData(early.x, early.z);

        // The plot's first block x is 100_112 * 16, and the 4 by 4 by 4 box sits there from y 64.
        int plotX = 100_112 * 16;
        Pose3d pose = new Pose3d();
        pose.rotationPoint().set(plotX, 64, 0);
        ClientSubLevel ship = new ClientSubLevel(level, UUID.randomUUID(), new ChunkPos(100_112, 0), 4,
            new BoundingBox3d(plotX, 64, 0, plotX + 4, 68, 4), pose);
        // Adding the ship is the point where the chunk already in the map is bound to the plot.
        container.addSubLevel(ship);
        LevelPlot plot = ship.getPlot();
        LevelChunk earlyChunk = level.getChunkSource().getChunk(early.x, early.z, false);
        assertSame(earlyChunk, plot.getChunkHolder(new ChunkPos(1, 1)).getChunk());
        // Every loaded holder at the early position must hold that same chunk object.
        assertTrue(plot.getLoadedChunks().stream().filter(h -> h.getPos().equals(early)).allMatch(h -> h.getChunk() == earlyChunk));

        level.getChunkSource().replaceWithPacketData(late.x, late.z);
        assertSame(level.getChunkSource().getChunk(late.x, late.z, false), plot.getChunkHolder(new ChunkPos(0, 0)).getChunk());
        // A plot chunk the map was never sent is the ship's own.
        assertSame(plot.getChunkHolder(new ChunkPos(2, 2)).getChunk(), level.getChunkSource().getChunk(100_114, 2, false));

        // Dropping the chunk must remove its holder and its loaded entry, while the late chunk
        // stays bound.
        level.getChunkSource().drop(early);
        assertNull(plot.getChunkHolder(new ChunkPos(1, 1)));
        assertFalse(plot.getLoadedChunks().stream().map(PlotChunkHolder::getPos).anyMatch(early::equals));
        assertNull(level.getChunkSource().getChunk(early.x, early.z, false));
        assertNotNull(plot.getChunkHolder(new ChunkPos(0, 0)));
    }
}
