/*
 * Catches the shader source that Flywheel's compilation passes to GlCompat.safeShaderSource and
 * swaps in the text from IPFlywheelPortalClip.patchVertexSource, so Flywheel's vertex programs
 * write the portal and ship clip distances.
 */
package velretix.imm_ptl.core.compat.mixin_create;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

import velretix.imm_ptl.core.compat.create_integration.IPFlywheelPortalClip;

// Patches portal clipping into Flywheel's shader source before it is handed to GL.
@Mixin(targets = "dev.engine_room.flywheel.backend.compile.core.Compilation", remap = false)
public class MixinFlywheelCompilation_PortalClipSource {
	@ModifyArg(
		method = "compile",
		at = @At(
			value = "INVOKE",
			target = "Ldev/engine_room/flywheel/backend/gl/GlCompat;" +
				"safeShaderSource(ILjava/lang/CharSequence;)V"
		),
		index = 1
	)
	private CharSequence ip_addPortalClipping(CharSequence source) {
		return IPFlywheelPortalClip.patchVertexSource(source);
	}
}
