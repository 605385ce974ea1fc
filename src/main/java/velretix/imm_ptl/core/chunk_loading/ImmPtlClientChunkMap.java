/*
 * The chunk source of client worlds: the chunks the server sent a client level, kept by
 * ChunkPos.asLong under one lock. A chunk that arrives or is dropped in Sable's plot space is handed
 * to IPSableClientPlotChunks, which binds it to (or unbinds it from) its ship's plot; a plot chunk
 * the map does not hold is looked up through the ship.
 */
package velretix.imm_ptl.core.chunk_loading;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.function.Function;

import net.minecraft.client.multiplayer.ClientChunkCache;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;

import org.jetbrains.annotations.Nullable;

import velretix.imm_ptl.core.compat.sable_integration.IPSableClientPlotChunks;

public class ImmPtlClientChunkMap extends ClientChunkCache {
    private final ClientLevel level;
    private final Long2ObjectMap<LevelChunk> chunks = new Long2ObjectOpenHashMap<>();

    public ImmPtlClientChunkMap(ClientLevel level) {
        super(level);
        this.level = level;
    }

    /** Runs the reader over the loaded chunks, under the map's lock, and returns its result. */
    public <R> R readChunkMap(Function<Long2ObjectMap<LevelChunk>, R> reader) {
        synchronized (chunks) {
            return reader.apply(chunks);
        }
    }

    @Nullable
    @Override
    public LevelChunk getChunk(int chunkX, int chunkZ, boolean load) {
        LevelChunk chunk;
        synchronized (chunks) {
            chunk = chunks.get(ChunkPos.asLong(chunkX, chunkZ));
        }
        return chunk != null ? chunk : IPSableClientPlotChunks.plotChunk(level, chunkX, chunkZ);
    }

    @Override
    public void replaceWithPacketData(int chunkX, int chunkZ) {
        LevelChunk chunk;
        synchronized (chunks) {
            chunk = chunks.get(ChunkPos.asLong(chunkX, chunkZ));
            if (chunk == null) {
                chunk = new LevelChunk(level, new ChunkPos(chunkX, chunkZ));
            }
            chunks.put(ChunkPos.asLong(chunkX, chunkZ), chunk);
        }
        IPSableClientPlotChunks.onChunkLoaded(level, chunk);
    }

    @Override
    public void drop(ChunkPos pos) {
        synchronized (chunks) {
            chunks.remove(pos.toLong());
        }
        IPSableClientPlotChunks.onChunkDropped(level, pos);
    }

    @Override
    public boolean hasChunk(int chunkX, int chunkZ) {
        synchronized (chunks) {
            return chunks.containsKey(ChunkPos.asLong(chunkX, chunkZ));
        }
    }
}
