/*
 * Lets callers swap a Sodium render section manager's context and replace its sorted render lists.
 */
package velretix.imm_ptl.core.compat.sodium_compatibility;

import net.caffeinemc.mods.sodium.client.render.chunk.lists.SortedRenderLists;

public interface IESodiumRenderSectionManager {
    void ip_swapContext(SodiumRenderingContext context);
    
    void ip_setRenderLists(SortedRenderLists lists);
}
