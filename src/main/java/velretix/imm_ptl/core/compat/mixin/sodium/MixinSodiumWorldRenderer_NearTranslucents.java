/*
 * After Sodium's drawChunkLayer finishes a layer, passes the renderer, that RenderType, its
 * ChunkRenderMatrices and the x, y, z coordinates on to IPNearTranslucents.afterDrawChunkLayer.
 */
package velretix.imm_ptl.core.compat.mixin.sodium;

import net.caffeinemc.mods.sodium.client.render.SodiumWorldRenderer;
import net.caffeinemc.mods.sodium.client.render.chunk.ChunkRenderMatrices;
import net.minecraft.client.renderer.RenderType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import velretix.imm_ptl.core.compat.sodium_compatibility.IPNearTranslucents;

@Mixin(value = SodiumWorldRenderer.class, remap = false)
public class MixinSodiumWorldRenderer_NearTranslucents {
    @Inject(
        method = "drawChunkLayer",
        at = @At("TAIL")
    )
    private void ip_afterDrawChunkLayer(
        RenderType renderLayer, ChunkRenderMatrices matrices,
        double x, double y, double z, CallbackInfo ci
    ) {
        // The cast through Object is needed because the mixin class is not typed as
        // SodiumWorldRenderer at compile time, though at runtime this is the renderer.
        IPNearTranslucents.afterDrawChunkLayer(
            (SodiumWorldRenderer) (Object) this, renderLayer, matrices, x, y, z
        );
    }
}
