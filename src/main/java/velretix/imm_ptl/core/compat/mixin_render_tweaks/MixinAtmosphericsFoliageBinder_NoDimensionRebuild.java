/*
 * Lets Create: Atmospherics' seasonal foliage binder rebuild all chunks at most once per loaded
 * level. A hook at the start of bindIfNeeded clears ip_boundInWorld whenever the client has no
 * level, and a wrapper around the second allChanged call in that method lets the call through only
 * while the flag is clear, then sets it; both hooks share these static flags across all binder
 * instances.
 */
package velretix.imm_ptl.core.compat.mixin_render_tweaks;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.logging.LogUtils;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;

import org.slf4j.Logger;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

// Create: Atmospherics' foliage binder calls LevelRenderer.allChanged(), rebuilding every chunk.
// Its foliage colours do not depend on the dimension, so only the first rebuild after the level was
// unloaded runs; later ones (on a dimension change) are skipped.
@Mixin(targets = "com.enzonic.aeronauticswinds.client.SeasonalFoliageBinder", remap = false)
public class MixinAtmosphericsFoliageBinder_NoDimensionRebuild {
	@Unique
	private static final Logger ip_LOGGER = LogUtils.getLogger();
	/**
	 * True once the wrapped rebuild has run since bindIfNeeded last saw no client level.
	 */
	@Unique
	private static boolean ip_boundInWorld = false;
	/**
	 * Never reset, so the skip message is logged at most once per game session.
	 */
	@Unique
	private static boolean ip_logged = false;

	@Inject(
		method = "bindIfNeeded",
		at = @At("HEAD"),
		require = 0
	)
	private static void ip_onBindCheck(CallbackInfoReturnable<Integer> cir) {
		// The reset happens only if bindIfNeeded is called while the level is null. Example:
		// leaving a world clears the flag, joining one lets the first rebuild run and set it, and
		// a later dimension change is then skipped.
		if (Minecraft.getInstance().level == null) {
			ip_boundInWorld = false;
		}
	}

	// Wraps the second LevelRenderer.allChanged() call in bindIfNeeded.
	@WrapOperation(
		method = "bindIfNeeded",
		at = @At(
			value = "INVOKE",
			target = "Lnet/minecraft/client/renderer/LevelRenderer;allChanged()V",
			ordinal = 1
		),
		require = 0
	)
	private static void ip_skipDimensionRebuild(LevelRenderer levelRenderer, Operation<Void> original) {
		// First call after a reset runs the rebuild and marks the level as bound.
		if (!ip_boundInWorld) {
			ip_boundInWorld = true;
			original.call(levelRenderer);
			return;
		}
		// On the skip path original is never called, so no chunks are rebuilt for this call.
		if (!ip_logged) {
			ip_logged = true;
			ip_LOGGER.info("[IPAtmospherics] skipped Create: Atmospherics' chunk rebuild on a dimension change (its foliage colours do not change with the dimension)");
		}
	}
}
