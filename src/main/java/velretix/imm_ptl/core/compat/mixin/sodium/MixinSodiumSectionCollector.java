/*
 * Hooks Sodium's SectionCollector.visit to drop render sections that the shared portal frustum
 * culler can cull from outside. Before visit runs, its flags argument is replaced: zero stays
 * zero, flags pass unchanged when SodiumInterface.frustumCuller or its outer culling is absent,
 * and they become zero when the section's padded box is outer-culled. The culler is rebuilt at the
 * head of each setupTerrain call in MixinSodiumWorldRenderer, which is what this hook reads.
 */
package velretix.imm_ptl.core.compat.mixin.sodium;

import net.caffeinemc.mods.sodium.client.render.chunk.RenderSection;
import net.caffeinemc.mods.sodium.client.render.chunk.lists.SectionCollector;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

import velretix.imm_ptl.core.compat.sodium_compatibility.SodiumInterface;
import velretix.imm_ptl.core.render.FrustumCuller;

@Mixin(value = SectionCollector.class, remap = false)
public class MixinSodiumSectionCollector {
    /**
     * Half the size of a section plus a margin, used for the box tested
     * against the outer culling. Sections whose box the shared frustum culler
     * rejects get their visibility flags zeroed.
     */
    @Unique
    private static final double SECTION_HALF_SIZE = 8.0 + 1.125;
    
    /**
     * With argsOnly and an int return, the injector picks visit's int parameter, and the value
     * returned here replaces it for the rest of visit.
     */
    @ModifyVariable(
        method = "visit(Lnet/caffeinemc/mods/sodium/client/render/chunk/RenderSection;I)V",
        at = @At("HEAD"),
        argsOnly = true
    )
    private int ip_dropSectionHiddenByPortal(
        int flags, RenderSection section, int originalFlags
    ) {
        // Zero flags are already hidden, so the box test is skipped.
        if (flags == 0) {
            return 0;
        }
        
        FrustumCuller culler = SodiumInterface.frustumCuller;
        if (culler == null || culler.getOuterCulling() == null) {
            return flags;
        }
        
        double centerX = section.getCenterX();
        double centerY = section.getCenterY();
        double centerZ = section.getCenterZ();
        
        // For a section centred at (8, 72, 8), the tested box runs from (-1.125, 62.875, -1.125)
        // to (17.125, 81.125, 17.125).
        if (culler.canOuterCullWorldBox(
            centerX - SECTION_HALF_SIZE, centerY - SECTION_HALF_SIZE, centerZ - SECTION_HALF_SIZE,
            centerX + SECTION_HALF_SIZE, centerY + SECTION_HALF_SIZE, centerZ + SECTION_HALF_SIZE
        )) {
            return 0;
        }
        
        return flags;
    }
}
