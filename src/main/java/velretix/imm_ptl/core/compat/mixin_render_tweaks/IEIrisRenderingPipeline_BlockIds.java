/*
 * Lets code set IrisRenderingPipeline's initializedBlockIds flag by casting a pipeline to this
 * interface and calling the generated setter.
 */
package velretix.imm_ptl.core.compat.mixin_render_tweaks;

import net.irisshaders.iris.pipeline.IrisRenderingPipeline;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(value = IrisRenderingPipeline.class, remap = false)
public interface IEIrisRenderingPipeline_BlockIds {
	@Accessor("initializedBlockIds")
	void ip_setInitializedBlockIds(boolean initialized);
}
