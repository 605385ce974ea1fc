/*
 * Catches the shader source that Colorwheel's compilation passes to Flywheel's
 * GlCompat.safeShaderSource and swaps in the text from IPColorwheelPortalClip.patchSource. Every
 * program compiled through that call therefore gets the portal clipping.
 */
package velretix.imm_ptl.core.compat.mixin_create;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

import velretix.imm_ptl.core.compat.create_integration.IPColorwheelPortalClip;

// Patches portal clipping into the shader source before it is handed to GL.
@Mixin(targets = "dev.djefrey.colorwheel.compile.core.ClrwlCompilation", remap = false)
public class MixinColorwheelCompilation_PortalClipSource {
	/**
	 * index = 1 picks the CharSequence argument. require and expect of 0 let loading go on if the
	 * call is not found.
	 */
	@ModifyArg(
		method = "compile",
		at = @At(
			value = "INVOKE",
			target = "Ldev/engine_room/flywheel/backend/gl/GlCompat;" +
				"safeShaderSource(ILjava/lang/CharSequence;)V"
		),
		index = 1,
		require = 0, expect = 0
	)
	private CharSequence ip_addPortalClipping(CharSequence source) {
		return IPColorwheelPortalClip.patchSource(source);
	}
}
