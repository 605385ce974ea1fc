// Stand-in for Minecraft's ClientChunkCache: the chunks the server has sent a client level.
package net.minecraft.client.multiplayer;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkSource;

public class ClientChunkCache extends ChunkSource {
    private final Set<Long> loaded = new HashSet<>();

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
