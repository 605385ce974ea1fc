/*
 * Wraps setter calls in the Iris pipeline constructor so that each runs only when
 * IPIrisViewPack.isBuilding() is false. While a view pack pipeline is built, the global
 * WorldRenderingSettings singleton and the GL storage buffer bindings keep the values of the
 * pipeline already in use. Outside a build every wrapper returns true, so a normal pipeline
 * applies all its settings as usual.
 */
package velretix.imm_ptl.core.compat.mixin_render_tweaks;

import com.llamalad7.mixinextras.injector.v2.WrapWithCondition;

import it.unimi.dsi.fastutil.objects.Object2IntFunction;

import net.irisshaders.iris.pipeline.IrisRenderingPipeline;
import net.irisshaders.iris.shaderpack.materialmap.WorldRenderingSettings;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

import velretix.imm_ptl.core.compat.iris_integration.IPIrisViewPack;

// while a view pack pipeline is being built, the global rendering settings and
// storage buffer bindings are left untouched
@Mixin(value = IrisRenderingPipeline.class, remap = false)
public class MixinIrisRenderingPipeline_ViewPack {
	/**
	 * Returning false skips setEntityIds or setItemIds, so the id maps already in the settings
	 * stay in place.
	 */
	@WrapWithCondition(
		method = "<init>",
		at = {
			@At(
				value = "INVOKE",
				target = "Lnet/irisshaders/iris/shaderpack/materialmap/WorldRenderingSettings;setEntityIds(Lit/unimi/dsi/fastutil/objects/Object2IntFunction;)V"
			),
			@At(
				value = "INVOKE",
				target = "Lnet/irisshaders/iris/shaderpack/materialmap/WorldRenderingSettings;setItemIds(Lit/unimi/dsi/fastutil/objects/Object2IntFunction;)V"
			)
		}
	)
	private boolean ip_keepIds(WorldRenderingSettings worldRenderingSettings, Object2IntFunction<?> ids) {
		return !IPIrisViewPack.isBuilding();
	}
	
	@WrapWithCondition(
		method = "<init>",
		at = {
			@At(
				value = "INVOKE",
				target = "Lnet/irisshaders/iris/shaderpack/materialmap/WorldRenderingSettings;setAmbientOcclusionLevel(F)V"
			)
		}
	)
	private boolean ip_keepAo(WorldRenderingSettings worldRenderingSettings, float value) {
		return !IPIrisViewPack.isBuilding();
	}
	
	/**
	 * One wrapper covers four boolean setters, because the handler only needs the receiver and
	 * argument types to match each target's signature.
	 */
	@WrapWithCondition(
		method = "<init>",
		at = {
			@At(
				value = "INVOKE",
				target = "Lnet/irisshaders/iris/shaderpack/materialmap/WorldRenderingSettings;setDisableDirectionalShading(Z)V"
			),
			@At(
				value = "INVOKE",
				target = "Lnet/irisshaders/iris/shaderpack/materialmap/WorldRenderingSettings;setUseSeparateAo(Z)V"
			),
			@At(
				value = "INVOKE",
				target = "Lnet/irisshaders/iris/shaderpack/materialmap/WorldRenderingSettings;setVoxelizeLightBlocks(Z)V"
			),
			@At(
				value = "INVOKE",
				target = "Lnet/irisshaders/iris/shaderpack/materialmap/WorldRenderingSettings;setSeparateEntityDraws(Z)V"
			)
		}
	)
	private boolean ip_keepFlags(WorldRenderingSettings worldRenderingSettings, boolean value) {
		return !IPIrisViewPack.isBuilding();
	}
	
	/**
	 * The binding goes through IrisRenderSystem.bindBufferBase, so skipping it during a build
	 * leaves every binding point on the buffer that was bound before.
	 */
	@WrapWithCondition(
		method = "<init>",
		at = @At(
			value = "INVOKE",
			target = "Lnet/irisshaders/iris/gl/IrisRenderSystem;bindBufferBase(ILjava/lang/Integer;I)V"
		)
	)
	private boolean ip_keepStorageBuffers(int target, Integer bindingPoint, int buffer) {
		return !IPIrisViewPack.isBuilding();
	}
}
