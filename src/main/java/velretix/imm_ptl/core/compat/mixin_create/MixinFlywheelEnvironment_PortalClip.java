/*
 * Feeds each Flywheel draw's program, as its environment sets it up, the portal clip plane from
 * IPFlywheelPortalClip.activePlane (no clipping outside a portal pass), then hands the program to
 * IPFlywheelStraddleClip: an embedding's own cut plane, or the pass default for a draw outside any
 * embedding.
 */
package velretix.imm_ptl.core.compat.mixin_create;

import dev.engine_room.flywheel.backend.engine.embed.EmbeddedEnvironment;
import dev.engine_room.flywheel.backend.engine.embed.GlobalEnvironment;
import dev.engine_room.flywheel.backend.gl.shader.GlProgram;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import velretix.imm_ptl.core.compat.create_integration.IPFlywheelPortalClip;
import velretix.imm_ptl.core.compat.create_integration.IPFlywheelStraddleClip;

@Mixin(value = {GlobalEnvironment.class, EmbeddedEnvironment.class}, remap = false)
public class MixinFlywheelEnvironment_PortalClip {
	@Inject(method = "setupDraw", at = @At("TAIL"))
	private void ip_clipPlanes(GlProgram program, CallbackInfo ci) {
		float[] plane = IPFlywheelPortalClip.activePlane();
		if (plane == null) {
			plane = IPFlywheelPortalClip.noClipping();
		}
		program.setVec4(IPFlywheelPortalClip.UNIFORM, plane[0], plane[1], plane[2], plane[3]);
		if ((Object) this instanceof EmbeddedEnvironment environment) {
			IPFlywheelStraddleClip.onSetupDraw(environment, program);
		} else {
			IPFlywheelStraddleClip.onGlobalSetupDraw(program);
		}
	}
}
