// Stand-in for Sable's PlotChunkHolder: a loaded chunk of a ship's plot.
package dev.ryanhcode.sable.sublevel.plot;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.lighting.LevelLightEngine;

public class PlotChunkHolder {
    private final LevelChunk chunk;

    public PlotChunkHolder(LevelChunk chunk) {
        this.chunk = chunk;
    }

    /** A holder of the chunk at the world position pos, lit by the plot's light engine. */
    public static PlotChunkHolder create(Level level, ChunkPos pos, LevelLightEngine lightEngine, LevelChunk chunk) {
        return new PlotChunkHolder(chunk);
    }

    public ChunkPos getPos() {
        return chunk.getPos();
    }

    public LevelChunk getChunk() {
        return chunk;
    }
}
