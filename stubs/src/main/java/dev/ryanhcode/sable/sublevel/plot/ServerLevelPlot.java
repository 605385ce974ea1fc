// Stand-in for Sable's ServerLevelPlot: a ship's plot on the server.
package dev.ryanhcode.sable.sublevel.plot;

import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;

public class ServerLevelPlot extends LevelPlot {
    public ServerLevelPlot(SubLevel subLevel, ChunkPos min, int chunks, BoundingBox3dc blocks) {
        super(subLevel, min, chunks, blocks);
    }

    @Override
    public ServerSubLevel getSubLevel() {
        return (ServerSubLevel) super.getSubLevel();
    }

    @Override
    public void addChunkHolder(ChunkPos localChunkPos, PlotChunkHolder holder, boolean initializeLighting) {
        super.addChunkHolder(localChunkPos, holder, initializeLighting);
    }

    @Override
    public void onRemoveChunkHolder(LevelChunk levelChunk) {
        super.onRemoveChunkHolder(levelChunk);
    }
}
