// Stand-in for Minecraft's RenderRegionCache: hands out the region of a level a section is built from.
package net.minecraft.client.renderer.chunk;

import net.minecraft.world.level.Level;

public class RenderRegionCache {
    public RenderChunkRegion createRegion(Level level) {
        return new RenderChunkRegion(level);
    }
}
