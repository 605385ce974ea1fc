/*
 * Swaps Colorwheel's frame uniforms to the far half's render context for that pass and then back.
 * end undoes begin by reloading the frame uniforms from the pass context and, only when Iris has a
 * shader pack loaded, the gbuffers pass uniforms as well.
 */
package velretix.imm_ptl.core.compat.create_integration;

import dev.djefrey.colorwheel.engine.uniform.ClrwlFrameUniforms;
import dev.djefrey.colorwheel.engine.uniform.ClrwlGbuffersPassUniforms;
import dev.engine_room.flywheel.api.backend.RenderContext;

import net.irisshaders.iris.Iris;
import net.irisshaders.iris.shaderpack.materialmap.NamespacedId;
import net.minecraft.resources.ResourceLocation;

/**
 * Uniform updates around Colorwheel's far half pass.
 */
final class IPColorwheelFarHalf {
	private IPColorwheelFarHalf() {
	}
	
	/**
	 * Points Colorwheel's frame uniforms at the far half's context.
	 */
	static void begin(RenderContext farHalfContext) {
		ClrwlFrameUniforms.update(farHalfContext);
	}
	
	/**
	 * Restores the frame uniforms and, with a shader pack, the gbuffers pass uniforms for the
	 * pass context's dimension.
	 */
	static void end(RenderContext passContext) {
		ClrwlFrameUniforms.update(passContext);
		Iris.getCurrentPack().ifPresent(pack -> {
			ResourceLocation dimension = passContext.level().dimension().location();
			// The dimension's location becomes Iris's NamespacedId from its namespace and path.
			ClrwlGbuffersPassUniforms.update(passContext, pack, new NamespacedId(dimension.getNamespace(), dimension.getPath()));
		});
	}
}
