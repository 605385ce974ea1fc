// Stand-in for Minecraft's ClientChunkCache: the chunks the server has sent a client level.
package net.minecraft.client.multiplayer;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;

import org.jetbrains.annotations.Nullable;

public class ClientChunkCache extends ChunkSource {
    private final ClientLevel level;
    private final Set<Long> loaded = new HashSet<>();

    public ClientChunkCache(ClientLevel level) {
        this.level = level;
    }

    /** The chunk, when it was sent. */
    @Nullable
    public LevelChunk getChunk(int chunkX, int chunkZ, boolean load) {
        return hasChunk(chunkX, chunkZ) ? level.getChunk(chunkX, chunkZ) : null;
    }

    /** A chunk's data arrived. */
    public void replaceWithPacketData(int chunkX, int chunkZ) {
        loaded.add(ChunkPos.asLong(chunkX, chunkZ));
    }

    public void drop(ChunkPos pos) {
        loaded.remove(pos.toLong());
    }

    @Override
    public boolean hasChunk(int chunkX, int chunkZ) {
        return loaded.contains(ChunkPos.asLong(chunkX, chunkZ));
    }
}
