// Stand-in for Sodium's RenderRegion: 8 x 4 x 8 sections drawn together.
package net.caffeinemc.mods.sodium.client.render.chunk.region;

public class RenderRegion {
    public static final int REGION_WIDTH = 8;
    public static final int REGION_HEIGHT = 4;
    public static final int REGION_LENGTH = 8;

    /**
     * Holds only region coordinates, unlike Sodium's region, which also owns its sections and GPU
     * storage.
     */
    private final int x;
    private final int y;
    private final int z;

    public RenderRegion(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public static long key(int sectionX, int sectionY, int sectionZ) {
        return ((long) (sectionX >> 3) & 0x1FFFFF) << 42 | ((long) (sectionY >> 2) & 0x1FFFFF) << 21 | (long) (sectionZ >> 3) & 0x1FFFFF;
    }

    public int getOriginX() {
        return x * REGION_WIDTH * 16;
    }

    public int getOriginY() {
        return y * REGION_HEIGHT * 16;
    }

    public int getOriginZ() {
        return z * REGION_LENGTH * 16;
    }
}
