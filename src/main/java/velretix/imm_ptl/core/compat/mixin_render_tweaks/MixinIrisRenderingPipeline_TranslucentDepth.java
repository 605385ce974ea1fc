/*
 * Hooks the end of Iris's beginTranslucents and passes IPIrisTranslucentDepth two values read at
 * that moment. The first is the GL id of the render targets' depth texture taken without
 * translucents, and the second is the global separate-entity-draws flag.
 */
package velretix.imm_ptl.core.compat.mixin_render_tweaks;

import net.irisshaders.iris.pipeline.IrisRenderingPipeline;
import net.irisshaders.iris.shaderpack.materialmap.WorldRenderingSettings;
import net.irisshaders.iris.targets.RenderTargets;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import velretix.imm_ptl.core.compat.iris_compatibility.IPIrisTranslucentDepth;

// records the depth texture from before translucents once Iris begins the translucent pass
@Mixin(value = IrisRenderingPipeline.class, remap = false)
public class MixinIrisRenderingPipeline_TranslucentDepth {
	/**
	 * These are the shadowed render targets of the pipeline being hooked, so each pipeline
	 * instance reports its own depth texture.
	 */
	@Shadow
	@Final
	private RenderTargets renderTargets;
	
	@Inject(
		method = "beginTranslucents",
		at = @At("TAIL")
	)
	private void ip_recordPreTranslucentDepth(CallbackInfo ci) {
		IPIrisTranslucentDepth.onBeginTranslucents(
			renderTargets.getDepthTextureNoTranslucents().getTextureId(),
			WorldRenderingSettings.INSTANCE.shouldSeparateEntityDraws()
		);
	}
}
