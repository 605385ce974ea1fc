// Stand-in for Sable's LevelPlot: the square of chunks that holds a ship's blocks. The stand-in
// keeps the blocks in the ship's level, so every chunk of the square is loaded.
package dev.ryanhcode.sable.sublevel.plot;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;

public class LevelPlot {
    private final List<PlotChunkHolder> loadedChunkList = new ArrayList<>();

    public LevelPlot(Level level, ChunkPos min, int chunks) {
        for (int x = 0; x < chunks; x++) {
            for (int z = 0; z < chunks; z++) {
                loadedChunkList.add(new PlotChunkHolder(new LevelChunk(level, new ChunkPos(min.x + x, min.z + z))));
            }
        }
    }

    public List<PlotChunkHolder> getLoadedChunks() {
        return loadedChunkList;
    }
}
