/*
 * Disables Euphoria Patcher's dimension-driven shader refresh by cancelling two of its static
 * methods at their start. beforePreparePipeline is cancelled with no condition, and applySwap is
 * also cancelled, logging only the first dimension it was asked to swap to.
 */
package velretix.imm_ptl.core.compat.mixin_render_tweaks;

import com.mojang.logging.LogUtils;

import org.slf4j.Logger;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// Stops Euphoria Patcher's DimensionShaderRefresh from rebuilding the Iris pipeline when the
// dimension changes.
@Mixin(targets = "com.euphoriapatches.euphoria_patcher.integration.iris.DimensionShaderRefresh", remap = false)
public class MixinEuphoriaDimensionRefresh_NoRebuild {
	@Unique
	private static final Logger ip_LOGGER = LogUtils.getLogger();
	@Unique
	private static boolean ip_logged = false;
	
	// Stop the dimension check from running.
	@Inject(method = "beforePreparePipeline", at = @At("HEAD"), cancellable = true, require = 0)
	private static void ip_skipCheck(CallbackInfo ci) {
		// No condition, so beforePreparePipeline's body never runs for any dimension; require = 0
		// lets the mixin load if the method is absent.
		ci.cancel();
	}
	
	// Also stop the swap itself in case anything else invokes it.
	@Inject(method = "applySwap", at = @At("HEAD"), cancellable = true, require = 0)
	private static void ip_skipRebuild(String dimension, boolean fastPath, CallbackInfo ci) {
		// ip_logged is static and never reset, so only the first skipped swap is logged; fastPath
		// is not used.
		if (!ip_logged) {
			ip_logged = true;
			ip_LOGGER.info("[IPEuphoria] skipped Euphoria Patcher's pipeline rebuild for {}", dimension);
		}
		ci.cancel();
	}
}
