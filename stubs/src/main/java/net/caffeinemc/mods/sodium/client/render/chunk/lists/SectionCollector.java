// Stand-in for Sodium's SectionCollector: takes each visited section whose visibility flags are set
// into its region's render list.
package net.caffeinemc.mods.sodium.client.render.chunk.lists;

import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import net.caffeinemc.mods.sodium.client.render.chunk.RenderSection;
import net.caffeinemc.mods.sodium.client.render.chunk.region.RenderRegion;

public class SectionCollector {
    private final Long2ObjectLinkedOpenHashMap<ChunkRenderList> lists = new Long2ObjectLinkedOpenHashMap<>();

    public void visit(RenderSection section, int flags) {
        if (flags == 0) {
            return;
        }
        int x = section.getChunkX();
        int y = section.getChunkY();
        int z = section.getChunkZ();
        // Makes a new region for each list, unlike Sodium, which takes the section's existing
        // region.
        lists.computeIfAbsent(RenderRegion.key(x, y, z),
            key -> new ChunkRenderList(new RenderRegion(x >> 3, y >> 2, z >> 3))).add(section);
    }

    public SortedRenderLists createRenderLists() {
        return new SortedRenderLists(new ObjectArrayList<>(lists.values()));
    }
}
