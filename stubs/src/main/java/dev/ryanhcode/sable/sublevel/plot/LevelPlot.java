// Stand-in for Sable's LevelPlot: the square of chunks that holds a ship's blocks. The stand-in
// keeps the blocks in the ship's level, so every chunk of the square is loaded; the box of the
// ship's blocks is the one the ship was made with.
package dev.ryanhcode.sable.sublevel.plot;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import dev.ryanhcode.sable.api.block.BlockEntitySubLevelActor;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.sublevel.SubLevel;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.lighting.LevelLightEngine;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3dc;

public class LevelPlot {
    /** The plot's place in plot units: the grid cell of its lowest chunk. */
    public final ChunkPos plotPos;
    private final SubLevel subLevel;
    private final ChunkPos min;
    private final int chunks;
    private final List<PlotChunkHolder> loadedChunkList = new ArrayList<>();
    /** The loaded holders by position within the plot, row by row along z. */
    private final PlotChunkHolder[] chunkHolders;
    /** The block entities of loaded chunks that act on the ship, by position. */
    private final Map<BlockPos, BlockEntitySubLevelActor> blockEntityActors = new HashMap<>();
    private final BoundingBox3ic boundingBox;
    private final LevelLightEngine lightEngine = new LevelLightEngine();

    /** @param blocks the box of the ship's blocks in plot coordinates */
    public LevelPlot(SubLevel subLevel, ChunkPos min, int chunks, BoundingBox3dc blocks) {
        this.subLevel = subLevel;
        this.min = min;
        this.chunks = chunks;
        plotPos = new ChunkPos(min.x >> SubLevelContainer.LOG_PLOT_SIZE, min.z >> SubLevelContainer.LOG_PLOT_SIZE);
        boundingBox = blocks.maxX() <= blocks.minX() || blocks.maxY() <= blocks.minY() || blocks.maxZ() <= blocks.minZ()
            ? BoundingBox3i.EMPTY
            : new BoundingBox3i((int) Math.floor(blocks.minX()), (int) Math.floor(blocks.minY()), (int) Math.floor(blocks.minZ()),
                (int) Math.ceil(blocks.maxX()) - 1, (int) Math.ceil(blocks.maxY()) - 1, (int) Math.ceil(blocks.maxZ()) - 1);
        chunkHolders = new PlotChunkHolder[chunks * chunks];
        for (int x = 0; x < chunks; x++) {
            for (int z = 0; z < chunks; z++) {
                hold(new ChunkPos(x, z), new PlotChunkHolder(new LevelChunk(subLevel.getLevel(), new ChunkPos(min.x + x, min.z + z))));
            }
        }
    }

    public SubLevel getSubLevel() {
        return subLevel;
    }

    /** The whole blocks the ship's blocks take, or BoundingBox3i.EMPTY. */
    public BoundingBox3ic getBoundingBox() {
        return boundingBox;
    }

    public BlockPos getCenterBlock() {
        return new BlockPos((boundingBox.minX() + boundingBox.maxX()) / 2, (boundingBox.minY() + boundingBox.maxY()) / 2,
            (boundingBox.minZ() + boundingBox.maxZ()) / 2);
    }

    /** Whether the plot point lies in the plot's chunks. */
    public boolean contains(Vector3dc point) {
        return contains(new ChunkPos(BlockPos.containing(point.x(), point.y(), point.z())));
    }

    /** The block entities of the plot that act on the ship. */
    public List<BlockEntitySubLevelActor> getBlockEntityActors() {
        List<BlockEntitySubLevelActor> actors = new ArrayList<>();
        for (PlotChunkHolder holder : loadedChunkList) {
            for (BlockEntity blockEntity : holder.getChunk().getBlockEntities().values()) {
                if (blockEntity instanceof BlockEntitySubLevelActor actor) {
                    actors.add(actor);
                }
            }
        }
        return actors;
    }

    public boolean contains(ChunkPos chunk) {
        return chunk.x >= min.x && chunk.x < min.x + chunks && chunk.z >= min.z && chunk.z < min.z + chunks;
    }

    /** The plot's chunk at the chunk position within the plot. */
    public LevelChunk getChunk(ChunkPos local) {
        return subLevel.getLevel().getChunk(min.x + local.x, min.z + local.z);
    }

    public LevelLightEngine getLightEngine() {
        return lightEngine;
    }

    /** A chunk of the plot is loaded (at its position within the plot). */
    public void addChunkHolder(ChunkPos localChunkPos, PlotChunkHolder holder, boolean initializeLighting) {
        hold(localChunkPos, holder);
    }

    private void hold(ChunkPos localChunkPos, PlotChunkHolder holder) {
        loadedChunkList.add(holder);
        int index = localChunkPos.z * chunks + localChunkPos.x;
        if (index >= 0 && index < chunkHolders.length) {
            chunkHolders[index] = holder;
        }
        for (BlockEntity blockEntity : holder.getChunk().getBlockEntities().values()) {
            if (blockEntity instanceof BlockEntitySubLevelActor actor) {
                blockEntityActors.put(blockEntity.getBlockPos(), actor);
            }
        }
    }

    /** A chunk of the plot is unloaded. */
    public void onRemoveChunkHolder(LevelChunk levelChunk) {
        loadedChunkList.removeIf(holder -> holder.getChunk() == levelChunk);
        for (int i = 0; i < chunkHolders.length; i++) {
            if (chunkHolders[i] != null && chunkHolders[i].getChunk() == levelChunk) {
                chunkHolders[i] = null;
            }
        }
        ChunkPos pos = levelChunk.getPos();
        blockEntityActors.keySet().removeIf(at -> at.getX() >> 4 == pos.x && at.getZ() >> 4 == pos.z);
    }

    /** The holder at the position within the plot, or null when that chunk is not loaded. */
    @Nullable
    public PlotChunkHolder getChunkHolder(ChunkPos local) {
        return local.x < 0 || local.z < 0 || local.x >= chunks || local.z >= chunks ? null : chunkHolders[local.z * chunks + local.x];
    }

    /** The chunk's position within the plot. */
    public ChunkPos toLocal(ChunkPos chunk) {
        return new ChunkPos(chunk.x - min.x, chunk.z - min.z);
    }

    public ChunkPos getChunkMin() {
        return min;
    }

    public ChunkPos getChunkMax() {
        return new ChunkPos(min.x + chunks - 1, min.z + chunks - 1);
    }

    public List<PlotChunkHolder> getLoadedChunks() {
        return loadedChunkList;
    }
}
