/*
 * Turns each per-section async rebuild inside Sable's compileSections into a synchronous build
 * plus an immediate upload, while the handoff latch asks for it. A counter reset at the head of
 * each compileSections call caps how many sections take the synchronous path. Once the counter
 * reaches IP_MAX_PER_COMPILE, later sections in the same pass fall back to rebuildSectionAsync.
 */
package velretix.imm_ptl.core.compat.mixin_sable;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.render.vanilla.VanillaChunkedSubLevelRenderData;

import net.minecraft.client.Camera;
import net.minecraft.client.PrioritizeChunkUpdates;
import net.minecraft.client.renderer.chunk.RenderRegionCache;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import velretix.imm_ptl.core.compat.sable_straddle.client.IPStraddleHandoffLatch;

/**
 * While {@link IPStraddleHandoffLatch#buildAtOnce} holds for this sub-level, its dirty
 * sections are rebuilt synchronously and uploaded at once instead of going through the
 * async rebuild path, up to a fixed number of sections per compile pass.
 */
@Mixin(value = VanillaChunkedSubLevelRenderData.class, remap = false)
public class MixinSableChunkedRenderData_HandoffBuildAtOnce {

    /**
     * Upper bound of synchronous section builds per compile pass; the rest go async.
     */
    @Unique
    private static final int IP_MAX_PER_COMPILE = 16;

    /**
     * Number of synchronous builds in the current compileSections pass; ip_resetBuildBudget sets
     * it back to zero at the head.
     */
    @Unique
    private int ip_builtThisCompile;

    @Shadow
    @Final
    private ClientSubLevel subLevel;

    @Shadow
    @Final
    private SectionRenderDispatcher sectionRenderDispatcher;

    @Inject(
        method = "compileSections",
        at = @At("HEAD"),
        require = 0
    )
    private void ip_resetBuildBudget(
        final PrioritizeChunkUpdates prioritizeChunkUpdates,
        final RenderRegionCache renderRegionCache,
        final Camera camera,
        final CallbackInfo ci
    ) {
        ip_builtThisCompile = 0;
    }

    @WrapOperation(
        method = "compileSections",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/client/renderer/chunk/SectionRenderDispatcher$RenderSection;rebuildSectionAsync(Lnet/minecraft/client/renderer/chunk/SectionRenderDispatcher;Lnet/minecraft/client/renderer/chunk/RenderRegionCache;)V"
        ),
        require = 0
    )
    private void ip_buildHandedOffCopyAtOnce(
        final SectionRenderDispatcher.RenderSection renderSection,
        final SectionRenderDispatcher dispatcher,
        final RenderRegionCache renderRegionCache,
        final Operation<Void> original
    ) {
        // The latch is asked only while budget remains. With 20 dirty sections under the latch,
        // the first 16 build here and the last 4 go through the original async call.
        if (sectionRenderDispatcher == null
            || ip_builtThisCompile >= IP_MAX_PER_COMPILE
            || !IPStraddleHandoffLatch.buildAtOnce(subLevel)
        ) {
            original.call(renderSection, dispatcher, renderRegionCache);
            return;
        }

        // Counted before building, so a build that throws still uses up a slot.
        ip_builtThisCompile++;

        // Builds on the shadowed dispatcher, not on the dispatcher argument meant for the async
        // call. All pending uploads are flushed after every synchronous build, so up to 16 flushes
        // can happen in one pass.
        sectionRenderDispatcher.rebuildSectionSync(renderSection, renderRegionCache);
        // upload the sync result right away instead of waiting for the pending uploads
        sectionRenderDispatcher.uploadAllPendingUploads();
    }

}
