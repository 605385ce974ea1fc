/*
 * Hooks Flywheel's render dispatcher, the point each level draw's Flywheel passes come in: the
 * start of a level render is reported to IPFlywheelFarHalf, and each after-entities pass is
 * bracketed by IPFlywheelStraddleClip's cut planes, then followed by the far halves drawn through
 * portals (which run the source level's dispatcher again, re-entering these hooks).
 */
package velretix.imm_ptl.core.compat.mixin_create;

import dev.engine_room.flywheel.api.backend.RenderContext;
import dev.engine_room.flywheel.impl.visualization.VisualizationManagerImpl;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import velretix.imm_ptl.core.compat.create_integration.IPFlywheelFarHalf;
import velretix.imm_ptl.core.compat.create_integration.IPFlywheelStraddleClip;

@Mixin(value = VisualizationManagerImpl.RenderDispatcher.class, remap = false)
public class MixinFlywheelRenderDispatcher_PortalPasses {
	@Inject(method = "onStartLevelRender", at = @At("HEAD"))
	private void ip_startLevelRender(RenderContext context, CallbackInfo ci) {
		IPFlywheelFarHalf.onStartLevelRender(context);
	}

	@Inject(method = "afterEntities", at = @At("HEAD"))
	private void ip_beginPass(RenderContext context, CallbackInfo ci) {
		IPFlywheelStraddleClip.beginPass(context);
	}

	// The pass's own cut ends before the far halves, which begin passes of their own.
	@Inject(method = "afterEntities", at = @At("TAIL"))
	private void ip_endPassAndDrawFarHalves(RenderContext context, CallbackInfo ci) {
		IPFlywheelStraddleClip.endPass();
		IPFlywheelFarHalf.afterEntities(context);
	}
}
