// Stand-in for Minecraft's ChunkSource: which chunks a level has loaded.
package net.minecraft.world.level.chunk;

public abstract class ChunkSource {
    public abstract boolean hasChunk(int chunkX, int chunkZ);
}
