/*
 * Cancels Interactive Foliage's IrisFoliageShaders.drawShadow at its start whenever
 * IPFoliageCompat.isOtherWorld() returns true; the matrices and camera coordinates are not
 * inspected.
 */
package velretix.imm_ptl.core.compat.mixin_render_tweaks;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import velretix.imm_ptl.core.compat.IPFoliageCompat;

// Skip Interactive Foliage's Iris shadow draw while rendering a world other than the player's.
@Mixin(targets = "net.karto.mc2.mc2_interactivefoliage.gpu.IrisFoliageShaders", remap = false)
public class MixinInteractiveFoliageIris_PlayerWorldOnly {
	@Inject(
		method = "drawShadow",
		at = @At("HEAD"),
		cancellable = true
	)
	private static void ip_skipOtherWorldShadow(
		Matrix4f modelView, Matrix4f projection, double x, double y, double z,
		CallbackInfo ci
	) {
		// Uses the no-argument check, since drawShadow receives no level to test.
		if (IPFoliageCompat.isOtherWorld()) {
			ci.cancel();
		}
	}
}
