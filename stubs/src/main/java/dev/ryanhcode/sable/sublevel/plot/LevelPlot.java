// Stand-in for Sable's LevelPlot: the square of chunks that holds a ship's blocks. The stand-in
// keeps the blocks in the ship's level, so every chunk of the square is loaded; the box of the
// ship's blocks is the one the ship was made with.
package dev.ryanhcode.sable.sublevel.plot;

import java.util.ArrayList;
import java.util.List;

import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.sublevel.SubLevel;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;

public class LevelPlot {
    private final List<PlotChunkHolder> loadedChunkList = new ArrayList<>();
    private final BoundingBox3ic boundingBox;
    private final SubLevel subLevel;

    /** @param blocks the box of the ship's blocks in plot coordinates */
    public LevelPlot(SubLevel subLevel, ChunkPos min, int chunks, BoundingBox3dc blocks) {
        this.subLevel = subLevel;
        Level level = subLevel.getLevel();
        boundingBox = blocks.maxX() <= blocks.minX() || blocks.maxY() <= blocks.minY() || blocks.maxZ() <= blocks.minZ()
            ? BoundingBox3i.EMPTY
            : new BoundingBox3i((int) Math.floor(blocks.minX()), (int) Math.floor(blocks.minY()), (int) Math.floor(blocks.minZ()),
                (int) Math.ceil(blocks.maxX()) - 1, (int) Math.ceil(blocks.maxY()) - 1, (int) Math.ceil(blocks.maxZ()) - 1);
        for (int x = 0; x < chunks; x++) {
            for (int z = 0; z < chunks; z++) {
                loadedChunkList.add(new PlotChunkHolder(new LevelChunk(level, new ChunkPos(min.x + x, min.z + z))));
            }
        }
    }

    /** The whole blocks the ship's blocks take, or BoundingBox3i.EMPTY. */
    public BoundingBox3ic getBoundingBox() {
        return boundingBox;
    }

    /** The ship whose plot this is. */
    public SubLevel getSubLevel() {
        return subLevel;
    }

    public List<PlotChunkHolder> getLoadedChunks() {
        return loadedChunkList;
    }
}
