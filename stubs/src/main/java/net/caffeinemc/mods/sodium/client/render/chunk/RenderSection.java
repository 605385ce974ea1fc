// Stand-in for Sodium's RenderSection: one 16-block section of a chunk.
package net.caffeinemc.mods.sodium.client.render.chunk;

public class RenderSection {
    private final int chunkX;
    private final int chunkY;
    private final int chunkZ;

    public RenderSection(int chunkX, int chunkY, int chunkZ) {
        this.chunkX = chunkX;
        this.chunkY = chunkY;
        this.chunkZ = chunkZ;
    }

    public int getChunkX() {
        return chunkX;
    }

    public int getChunkY() {
        return chunkY;
    }

    public int getChunkZ() {
        return chunkZ;
    }

    public int getCenterX() {
        return (chunkX << 4) + 8;
    }

    public int getCenterY() {
        return (chunkY << 4) + 8;
    }

    public int getCenterZ() {
        return (chunkZ << 4) + 8;
    }
}
