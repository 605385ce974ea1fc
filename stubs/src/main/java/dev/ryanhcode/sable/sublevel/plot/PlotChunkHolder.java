// Stand-in for Sable's PlotChunkHolder: a loaded chunk of a ship's plot.
package dev.ryanhcode.sable.sublevel.plot;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;

public class PlotChunkHolder {
    private final LevelChunk chunk;

    public PlotChunkHolder(LevelChunk chunk) {
        this.chunk = chunk;
    }

    public ChunkPos getPos() {
        return chunk.getPos();
    }

    public LevelChunk getChunk() {
        return chunk;
    }
}
