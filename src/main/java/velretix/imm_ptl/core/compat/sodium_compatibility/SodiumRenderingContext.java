/*
 * Render state of a Sodium section manager that can be swapped in and out: its render lists.
 */
package velretix.imm_ptl.core.compat.sodium_compatibility;

import net.caffeinemc.mods.sodium.client.render.chunk.lists.SortedRenderLists;

public class SodiumRenderingContext {
    public SortedRenderLists renderLists = SortedRenderLists.empty();
}
