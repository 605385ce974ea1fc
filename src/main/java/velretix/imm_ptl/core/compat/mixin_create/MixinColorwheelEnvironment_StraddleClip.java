/*
 * Keeps IPFlywheelStraddleClip up to date with Colorwheel embedded environments and lets it adjust
 * the shader program when an environment prepares a draw. An environment is reported once its
 * constructor returns and again at the end of every flush, so the clip code sees it both when it
 * is new and after its data changes. setupDraw then passes the program to onSetupDraw. Every hook
 * uses require = 0, so a missing target only disables that one hook.
 */
package velretix.imm_ptl.core.compat.mixin_create;

import dev.djefrey.colorwheel.engine.embed.EmbeddedEnvironment;
import dev.engine_room.flywheel.backend.gl.shader.GlProgram;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import velretix.imm_ptl.core.compat.create_integration.IPFlywheelStraddleClip;

// Environments are registered on creation and on every flush;
// setupDraw applies the straddle clip to the program.
@Mixin(value = EmbeddedEnvironment.class, remap = false)
public class MixinColorwheelEnvironment_StraddleClip {
	/**
	 * RETURN reports the environment only after its constructor has set all its fields.
	 */
	@Inject(
		method = "<init>(Ldev/djefrey/colorwheel/engine/ClrwlEngine;Ldev/djefrey/colorwheel/engine/ClrwlInstanceVisual;Lnet/minecraft/core/Vec3i;Ldev/djefrey/colorwheel/engine/embed/EmbeddedEnvironment;)V",
		at = @At("RETURN"),
		require = 0, expect = 0
	)
	private void ip_registerNewEnvironment(CallbackInfo ci) {
		IPFlywheelStraddleClip.onFlush((EmbeddedEnvironment) (Object) this);
	}

	@Inject(method = "flush", at = @At("TAIL"), require = 0, expect = 0)
	private void ip_registerEnvironment(long ptr, CallbackInfo ci) {
		IPFlywheelStraddleClip.onFlush((EmbeddedEnvironment) (Object) this);
	}

	/**
	 * TAIL runs after the stock setup work, so values written by onSetupDraw come last.
	 */
	@Inject(method = "setupDraw", at = @At("TAIL"), require = 0, expect = 0)
	private void ip_setStraddleClip(GlProgram program, CallbackInfo ci) {
		IPFlywheelStraddleClip.onSetupDraw((EmbeddedEnvironment) (Object) this, program);
	}
}
