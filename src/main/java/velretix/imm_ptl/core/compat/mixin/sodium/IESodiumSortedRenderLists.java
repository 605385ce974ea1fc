/*
 * Gives access to Sodium's SortedRenderLists: its ObjectArrayList of ChunkRenderList entries can
 * be read, and a new instance can be built from such a list.
 */
package velretix.imm_ptl.core.compat.mixin.sodium;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import net.caffeinemc.mods.sodium.client.render.chunk.lists.ChunkRenderList;
import net.caffeinemc.mods.sodium.client.render.chunk.lists.SortedRenderLists;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(value = SortedRenderLists.class, remap = false)
public interface IESodiumSortedRenderLists {
    @Accessor("lists")
    ObjectArrayList<ChunkRenderList> ip_getLists();
    
    /**
     * Mixin replaces this body with a call to the SortedRenderLists constructor, so the
     * AssertionError is thrown only if the mixin was not applied.
     */
    @Invoker("<init>")
    static SortedRenderLists ip_create(ObjectArrayList<ChunkRenderList> lists) {
        throw new AssertionError();
    }
}
