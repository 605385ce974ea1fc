/*
 * Wraps the setVertexFormat call in the SodiumPrograms constructor in a condition that is false
 * while IPIrisViewPack.isBuilding() is true. Building Sodium programs for a view pack therefore
 * leaves the chunk vertex type in the global WorldRenderingSettings as it was.
 */
package velretix.imm_ptl.core.compat.mixin_render_tweaks;

import com.llamalad7.mixinextras.injector.v2.WrapWithCondition;

import net.caffeinemc.mods.sodium.client.render.chunk.vertex.format.ChunkVertexType;
import net.irisshaders.iris.pipeline.programs.SodiumPrograms;
import net.irisshaders.iris.shaderpack.materialmap.WorldRenderingSettings;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

import velretix.imm_ptl.core.compat.iris_integration.IPIrisViewPack;

// keeps the global vertex format while a view pack pipeline is being built
@Mixin(value = SodiumPrograms.class, remap = false)
public class MixinIrisSodiumPrograms_ViewPack {
	@WrapWithCondition(
		method = "<init>",
		at = @At(
			value = "INVOKE",
			target = "Lnet/irisshaders/iris/shaderpack/materialmap/WorldRenderingSettings;setVertexFormat(Lnet/caffeinemc/mods/sodium/client/render/chunk/vertex/format/ChunkVertexType;)V"
		)
	)
	private boolean ip_keepVertexFormat(WorldRenderingSettings worldRenderingSettings, ChunkVertexType vertexFormat) {
		// This uses the same flag as the pipeline constructor wrappers, so one build skips both
		// the pipeline settings and the vertex format.
		return !IPIrisViewPack.isBuilding();
	}
}
