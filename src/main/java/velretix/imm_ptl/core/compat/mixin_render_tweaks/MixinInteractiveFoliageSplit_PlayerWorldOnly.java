/*
 * Keeps another world's foliage out of Interactive Foliage's GPU split. leaveToGpu is forced to
 * return false when IPFoliageCompat.isOtherWorldBuild is true for the world being meshed, and
 * onChunkMeshSwapped is cancelled when IPFoliageCompat.isOtherWorld() is true.
 */
package velretix.imm_ptl.core.compat.mixin_render_tweaks;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import velretix.imm_ptl.core.compat.IPFoliageCompat;

// Keeps foliage of worlds other than the player's out of Interactive Foliage's GPU path.
@Mixin(targets = "net.karto.mc2.mc2_interactivefoliage.gpu.GpuFoliageSplit", remap = false)
public class MixinInteractiveFoliageSplit_PlayerWorldOnly {
	// While a chunk of another world is built, report that no leaf is left to the GPU.
	@Inject(
		method = "leaveToGpu",
		at = @At("HEAD"),
		cancellable = true
	)
	private static void ip_keepOtherWorldFoliage(BlockAndTintGetter world, BlockPos pos, CallbackInfoReturnable<Boolean> cir) {
		// Uses the getter passed to leaveToGpu rather than global state, so the answer follows the
		// world being meshed; setReturnValue also cancels the rest of the method.
		if (IPFoliageCompat.isOtherWorldBuild(world)) {
			cir.setReturnValue(Boolean.FALSE);
		}
	}

	@Inject(
		method = "onChunkMeshSwapped",
		at = @At("HEAD"),
		cancellable = true
	)
	private static void ip_skipOtherWorldMeshSwap(int x, int y, int z, CallbackInfo ci) {
		// A mesh swap carries only section coordinates, so the no-argument check decides.
		if (IPFoliageCompat.isOtherWorld()) {
			ci.cancel();
		}
	}
}
