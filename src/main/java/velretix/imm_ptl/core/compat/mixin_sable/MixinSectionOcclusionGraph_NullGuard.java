/*
 * Wraps onSectionCompiled so that compile results arriving while currentGraph holds null are
 * discarded instead of reaching the original method.
 */
package velretix.imm_ptl.core.compat.mixin_sable;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.client.renderer.SectionOcclusionGraph;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

// Drops section compile results when no graph exists (currentGraph is null), instead of
// letting the call fail with an NPE.
@Mixin(SectionOcclusionGraph.class)
public class MixinSectionOcclusionGraph_NullGuard {
    @Shadow
    @Final
    private AtomicReference<?> currentGraph;

    @WrapMethod(method = "onSectionCompiled")
    private void ip$dropWithoutGraph(SectionRenderDispatcher.RenderSection section, Operation<Void> original) {
        // With no graph there is nothing to update, so the original method is not called at all.
        if (currentGraph.get() == null) {
            return;
        }
        try {
            original.call(section);
        } catch (NullPointerException e) {
            // the graph was nulled between get() and the inner call — drop
            if (currentGraph.get() != null) {
                // A null pointer while a graph is still present did not come from the graph being
                // cleared, so it is rethrown rather than hidden.
                throw e;
            }
        }
    }
}
