/*
 * Decides, for each block entity Sable draws inside a sub-level, whether it is drawn whole,
 * clipped or skipped. The HEAD injector on renderSingleBE can cancel the whole draw. If it lets
 * the draw go on, the wrapped dispatcher call asks the same deciders again and may swap in a
 * clipping buffer source. Both paths follow the same order: rope holders first, then a crossing
 * spring session, then the straddle cut, and during portal rendering the containing sub-level's
 * portal pass cut. Because both run on every draw, a change to that order has to be made in both.
 */
package velretix.imm_ptl.core.compat.mixin_sable;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.blaze3d.vertex.PoseStack;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.mixinhelpers.sublevel_render.vanilla.VanillaSubLevelBlockEntityRenderer;
import dev.ryanhcode.sable.sublevel.SubLevel;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import velretix.imm_ptl.core.compat.sable_straddle.client.IPPlaneClippingBufferSource;
import velretix.imm_ptl.core.compat.sable_straddle.client.IPStraddleClientSessions;
import velretix.imm_ptl.core.compat.sable_straddle.client.IPStraddleRender;
import velretix.imm_ptl.core.compat.sable_straddle.client.IPStraddleRopes;
import velretix.imm_ptl.core.compat.sable_straddle.client.IPStraddleSprings;
import velretix.imm_ptl.core.render.context_management.PortalRendering;

/**
 * Per-block-entity cut and plane-clip for sub-level block entities at a straddle seam and
 * during portal rendering.
 * <p>
 * {@link IPStraddleRender#blockEntityCut} and {@link IPStraddleRender#portalPassCut} decide
 * per block entity whether it is skipped, clipped, or drawn unchanged; a crossing spring
 * session ({@link IPStraddleSprings}) takes precedence over both. Rope holders
 * ({@link IPStraddleRopes}) are always drawn unchanged.
 * <p>
 * Every injector is {@code require = 0}, so a Sable change that drops the target method
 * only loses the block-entity cut.
 */
@Mixin(value = VanillaSubLevelBlockEntityRenderer.class, remap = false)
public class MixinSableBlockEntityRenderer_StraddleCut {

    /** Cancels the draw of a block entity that the spring session hides or that the
     *  straddle cut or the portal pass cut marks as skipped. */
    @Inject(
        method = "renderSingleBE",
        at = @At("HEAD"),
        cancellable = true,
        require = 0
    )
    private void ip_cutAtPortal(
        net.minecraft.world.level.block.entity.BlockEntity blockEntity,
        com.mojang.blaze3d.vertex.PoseStack poseStack,
        float partialTick,
        double cameraX, double cameraY, double cameraZ,
        CallbackInfo ci
    ) {
        // A block entity with no level is left to Sable untouched, and none of the deciders below
        // is asked about it.
        if (blockEntity.getLevel() == null) {
            return;
        }

        if (IPStraddleRopes.isRopeHolder(blockEntity)) {
            // rope holders are never cut
            return;
        }

        IPStraddleClientSessions.Session spring =
            IPStraddleSprings.crossingSession(blockEntity);
        if (spring != null) {
            // a crossing spring session alone decides whether this block entity is hidden
            if (IPStraddleSprings.hides(blockEntity, spring)) {
                ci.cancel();
            }
            return;
        }
        
        // Reached only when no spring session is crossing. A CLIP result falls through here and is
        // handled later by ip_clipAtPortal; only SKIP cancels the draw.
        if (IPStraddleRender.blockEntityCut(blockEntity) == IPStraddleRender.BlockEntityCut.SKIP) {
            ci.cancel();
            return;
        }

        // inside a portal pass, the containing sub-level may also skip this block entity
        if (PortalRendering.isRendering()) {
            // A null containing sub-level means no portal pass cut is asked for, and the block
            // entity is drawn.
            SubLevel containing = Sable.HELPER.getContaining(blockEntity);
            if (containing != null
                && IPStraddleRender.portalPassCut(containing, blockEntity)
                == IPStraddleRender.BlockEntityCut.SKIP
            ) {
                ci.cancel();
            }
        }
    }

    /** Clips this block entity's draw: wraps the dispatch's buffer source in a clipping source
     *  when a crossing spring session, the straddle cut or the portal pass cut asks for a clip
     *  (see {@link IPStraddleRender#clippingSource}). The rope holder is drawn unclipped.
     *  A {@link IPPlaneClippingBufferSource} is flushed right after the dispatch. */
    @WrapOperation(
        method = "renderSingleBE",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/client/renderer/blockentity/BlockEntityRenderDispatcher;render(Lnet/minecraft/world/level/block/entity/BlockEntity;FLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;)V"
        ),
        require = 0
    )
    private void ip_clipAtPortal(
        BlockEntityRenderDispatcher blockEntityRenderDispatcher,
        BlockEntity blockEntity,
        float partialTick,
        PoseStack poseStack,
        MultiBufferSource bufferSource,
        Operation<Void> original
    ) {
        // Rope holders go straight to the original dispatch with the caller's buffer source, which
        // matches the head injector never cancelling them.
        if (IPStraddleRopes.isRopeHolder(blockEntity)) {
            original.call(blockEntityRenderDispatcher, blockEntity, partialTick, poseStack, bufferSource);
            return;
        }
        IPStraddleClientSessions.Session spring =
            IPStraddleSprings.crossingSession(blockEntity);
        // atCut can only be true without a spring session, because a crossing session replaces the
        // straddle cut. For example, a block entity that has a session and a CLIP straddle result
        // still gets the spring's clipping source, not the straddle one.
        boolean atCut = spring == null
            && IPStraddleRender.blockEntityCut(blockEntity) == IPStraddleRender.BlockEntityCut.CLIP;
        boolean atPortal = false;
        // The portal pass cut is computed even when a spring session exists. It only feeds
        // IPStraddleRender.clippingSource, and that call is not made when a session exists.
        if (PortalRendering.isRendering()) {
            SubLevel containing = Sable.HELPER.getContaining(blockEntity);
            atPortal = containing != null
                && IPStraddleRender.portalPassCut(containing, blockEntity)
                == IPStraddleRender.BlockEntityCut.CLIP;
        }
        // Nothing asks for a clip, so the original buffer source is used and no wrapper is built.
        if (spring == null && !atCut && !atPortal) {
            original.call(blockEntityRenderDispatcher, blockEntity, partialTick, poseStack, bufferSource);
            return;
        }
        // A spring session always clips through its own source. Otherwise both flags are passed
        // on, so IPStraddleRender.clippingSource knows which of the two cuts asked for the clip.
        MultiBufferSource clipped = spring != null
            ? IPStraddleSprings.clippingSource(blockEntity, spring, poseStack, bufferSource)
            : IPStraddleRender.clippingSource(blockEntity, poseStack, bufferSource, atCut, atPortal);
        try {
            original.call(blockEntityRenderDispatcher, blockEntity, partialTick, poseStack, clipped);
        } finally {
            // The flush is in finally, so a plane clipping source is flushed even when the
            // dispatch throws. A returned source of any other type is left as it is.
            if (clipped instanceof IPPlaneClippingBufferSource plane) {
                plane.flush();
            }
        }
    }

}
