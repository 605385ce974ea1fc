// Stand-in for Sodium's ChunkRenderList: the visible sections of one region.
package net.caffeinemc.mods.sodium.client.render.chunk.lists;

import java.util.ArrayList;
import java.util.List;

import net.caffeinemc.mods.sodium.client.render.chunk.RenderSection;
import net.caffeinemc.mods.sodium.client.render.chunk.region.RenderRegion;

public class ChunkRenderList {
    private final RenderRegion region;
    /**
     * Holds section objects in visit order, unlike Sodium, which stores region-local section
     * indices.
     */
    private final List<RenderSection> sections = new ArrayList<>();

    public ChunkRenderList(RenderRegion region) {
        this.region = region;
    }

    public RenderRegion getRegion() {
        return region;
    }

    public void add(RenderSection section) {
        sections.add(section);
    }

    public List<RenderSection> getSections() {
        return sections;
    }
}
