/*
 * Routes Iris's PipelineManager.preparePipeline for portal views. A pipeline from IPIrisViewPack
 * for the pass is installed and returned first; otherwise, if IPIrisPortalViewPipelines gives a
 * map for the pass, the manager's pipelinesPerDimension field points at that map during the
 * original call, so any pipeline it creates or reuses is kept there; otherwise the original runs
 * as usual. A pipeline not made yet is made with Euphoria Patcher's pack for its dimension
 * (IPEuphoriaPacks). destroyPipeline also destroys every stored portal-view pipeline and view pack.
 */
package velretix.imm_ptl.core.compat.mixin_render_tweaks;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.mojang.logging.LogUtils;

import java.util.Map;

import net.irisshaders.iris.pipeline.PipelineManager;
import net.irisshaders.iris.pipeline.WorldRenderingPipeline;
import net.irisshaders.iris.shaderpack.materialmap.NamespacedId;

import org.slf4j.Logger;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import velretix.imm_ptl.core.compat.iris_integration.IPEuphoriaPacks;
import velretix.imm_ptl.core.compat.iris_integration.IPIrisPortalViewPipelines;
import velretix.imm_ptl.core.compat.iris_integration.IPIrisViewPack;

// Gives portal views their own WorldRenderingPipelines, kept in separate per-dimension maps instead
// of the manager's own map.
@Mixin(value = PipelineManager.class, remap = false)
public class MixinIrisPipelineManager_PortalViews {
	@Unique
	private static final Logger ip_LOGGER = LogUtils.getLogger();

	@Final
	@Shadow
	@Mutable
	private Map<NamespacedId, WorldRenderingPipeline> pipelinesPerDimension;
	
	/**
	 * Set directly on the view-pack path, because the original preparePipeline is not called
	 * there.
	 */
	@Shadow
	private WorldRenderingPipeline pipeline;
	
	@Shadow
	private void resetTextureState() {
		throw new AssertionError();
	}
	
	@WrapMethod(method = "preparePipeline")
	private WorldRenderingPipeline ip_portalViewPipeline(
		NamespacedId dimension,
		Operation<WorldRenderingPipeline> original
	) {
		// A view pack's pipeline, if there is one for this pass, is used directly.
		WorldRenderingPipeline viewPack = IPIrisViewPack.pipelineOfPass(dimension);
		if (viewPack != null) {
			this.pipeline = viewPack;
			return viewPack;
		}
		
		Map<NamespacedId, WorldRenderingPipeline> views = IPIrisPortalViewPipelines.pipelinesOfPass(dimension);
		if (views == null) {
			// Not a portal-view pass: the manager's own map is used.
			boolean had = pipelinesPerDimension.containsKey(dimension);
			WorldRenderingPipeline made = had ? original.call(dimension)
				: IPEuphoriaPacks.createWithDimensionPack(() -> original.call(dimension));
			if (!had && pipelinesPerDimension.get(dimension) == made) {
				IPIrisViewPack.onIrisPipelineMade(dimension);
			}
			return made;
		}
		
		// Swap in the portal-view map while the pipeline is prepared, and restore the own map afterwards.
		Map<NamespacedId, WorldRenderingPipeline> own = pipelinesPerDimension;
		// Checked against the portal-view map before the swap, for the same new-versus-reused test
		// as the ordinary path.
		boolean existed = views.containsKey(dimension);
		pipelinesPerDimension = views;
		WorldRenderingPipeline pipeline;
		// try/finally restores the own map even if the original call throws, so a failure cannot
		// leave the manager on a portal-view map.
		try {
			pipeline = existed ? original.call(dimension)
				: IPEuphoriaPacks.createWithDimensionPack(() -> original.call(dimension));
		}
		finally {
			pipelinesPerDimension = own;
		}
		
		// Example: on the first portal pass for a dimension, existed is false, the original stores
		// a new pipeline in views, the identity check matches, and both listeners are told; later
		// passes find the key and notify nothing.
		if (!existed && views.get(dimension) == pipeline) {
			IPIrisPortalViewPipelines.onCreated(dimension, pipeline);
			IPIrisViewPack.onIrisPipelineMade(dimension);
		}
		return pipeline;
	}
	
	// Portal-view pipelines and view packs are destroyed together with the manager's pipeline.
	@Inject(method = "destroyPipeline", at = @At("HEAD"))
	private void ip_destroyPortalViewPipelines(CallbackInfo ci) {
		// Walks every portal-view map in PIPELINES and resets texture state before each pipeline
		// is destroyed.
		IPIrisPortalViewPipelines.PIPELINES.forEach((views) -> {
			views.forEach((dimension, pipeline) -> {
				ip_LOGGER.info("[IPIris] Destroying a portal-view pipeline of {}", dimension);
				resetTextureState();
				pipeline.destroy();
			});
		});
		// onDestroyed runs only after every stored pipeline is destroyed; texture state is reset
		// once more before the view packs are destroyed.
		IPIrisPortalViewPipelines.onDestroyed();
		resetTextureState();
		IPIrisViewPack.destroyAll();
	}
}
