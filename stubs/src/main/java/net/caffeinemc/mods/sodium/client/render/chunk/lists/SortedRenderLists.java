// Stand-in for Sodium's SortedRenderLists: the render lists of a frame, region by region.
package net.caffeinemc.mods.sodium.client.render.chunk.lists;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

public class SortedRenderLists {
    private final ObjectArrayList<ChunkRenderList> lists;

    SortedRenderLists(ObjectArrayList<ChunkRenderList> lists) {
        this.lists = lists;
    }

    public static SortedRenderLists empty() {
        return new SortedRenderLists(new ObjectArrayList<>());
    }

    /** Sections in all lists. */
    public int sectionCount() {
        return lists.stream().mapToInt(list -> list.getSections().size()).sum();
    }

    public boolean contains(int chunkX, int chunkY, int chunkZ) {
        return lists.stream().flatMap(list -> list.getSections().stream())
            .anyMatch(s -> s.getChunkX() == chunkX && s.getChunkY() == chunkY && s.getChunkZ() == chunkZ);
    }
}
