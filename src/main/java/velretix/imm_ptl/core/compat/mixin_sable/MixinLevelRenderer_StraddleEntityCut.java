/*
 * Wraps each renderEntity call and lets IPStraddleRender.shipEntityCut pick the outcome for that
 * entity at the current partial tick. The clipped case makes the same render call through a
 * clipping wrapper around the real buffer source. That wrapper is then flushed, so its geometry is
 * handed on before the next entity.
 */
package velretix.imm_ptl.core.compat.mixin_sable;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;

import velretix.imm_ptl.core.compat.sable_straddle.client.IPPlaneClippingBufferSource;
import velretix.imm_ptl.core.compat.sable_straddle.client.IPStraddleRender;

// Cuts ship-owned entities at the straddle boundary: depending on IPStraddleRender.shipEntityCut
// the entity is skipped, drawn through a plane-clipping buffer source, or drawn normally.
// require = 0 so a missing target does not fail the mixin.
@Mixin(LevelRenderer.class)
public class MixinLevelRenderer_StraddleEntityCut {
    @WrapMethod(method = "renderEntity", require = 0)
    private void ip_cutShipEntity(
        Entity entity, double cameraX, double cameraY, double cameraZ, float partialTick,
        PoseStack poseStack, MultiBufferSource buffers, Operation<Void> original
    ) {
        // The partial tick is passed on so the cut decision uses the same interpolated position
        // the renderer draws.
        switch (IPStraddleRender.shipEntityCut(entity, partialTick)) {
            case SKIP -> {
                // not rendered
            }
            case CLIP -> {
                IPPlaneClippingBufferSource clipping = IPStraddleRender.entityClippingSource(
                    entity, cameraX, cameraY, cameraZ, poseStack, buffers
                );
                // A null source means no clipping can be built for this entity. It is then drawn
                // unclipped rather than dropped.
                if (clipping == null) {
                    original.call(entity, cameraX, cameraY, cameraZ, partialTick, poseStack, buffers);
                    return;
                }
                // The wrapper receives every vertex in place of the real buffers, and all other
                // arguments stay unchanged.
                try {
                    original.call(entity, cameraX, cameraY, cameraZ, partialTick, poseStack, clipping);
                } finally {
                    // flush sits in finally, so the clipping source is flushed even when the
                    // render call throws.
                    clipping.flush();
                }
            }
            // Any other cut result renders exactly as vanilla would.
            default -> {
                original.call(entity, cameraX, cameraY, cameraZ, partialTick, poseStack, buffers);
            }
        }
    }
}
