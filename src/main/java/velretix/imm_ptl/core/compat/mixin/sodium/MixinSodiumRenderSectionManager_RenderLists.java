/*
 * Gives a Sodium section manager two ways to change the sorted render lists it draws from: an
 * exchange with a rendering context, or a plain overwrite.
 */
package velretix.imm_ptl.core.compat.mixin.sodium;

import net.caffeinemc.mods.sodium.client.render.chunk.RenderSectionManager;
import net.caffeinemc.mods.sodium.client.render.chunk.lists.SortedRenderLists;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

import velretix.imm_ptl.core.compat.sodium_compatibility.IESodiumRenderSectionManager;
import velretix.imm_ptl.core.compat.sodium_compatibility.SodiumRenderingContext;

/**
 * Lets the portal code swap the render lists a section manager draws from.
 */
@Mixin(value = RenderSectionManager.class, remap = false)
public class MixinSodiumRenderSectionManager_RenderLists implements IESodiumRenderSectionManager {
    /**
     * Sodium's own field, shadowed so both methods read and write it in place.
     */
    @Shadow
    private SortedRenderLists renderLists;

    @Override
    public void ip_swapContext(SodiumRenderingContext context) {
        // Exchanges the two lists, so the context ends up holding what the manager drew before;
        // calling it again with the same context puts the manager's lists back.
        SortedRenderLists own = renderLists;
        renderLists = context.renderLists;
        context.renderLists = own;
    }

    @Override
    public void ip_setRenderLists(SortedRenderLists lists) {
        // Overwrites without keeping the old lists, so a caller wanting them back must have saved
        // them first.
        renderLists = lists;
    }
}
