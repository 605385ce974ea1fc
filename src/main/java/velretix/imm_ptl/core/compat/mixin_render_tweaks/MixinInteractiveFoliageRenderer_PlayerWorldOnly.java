/*
 * Cuts Interactive Foliage's GPU renderer off from worlds other than the player's by cancelling
 * its static methods at their start. draw and the section, light and block notices use
 * IPFoliageCompat.isOtherWorld() with no argument, while discoverChunk and forgetChunk test the
 * level they are given. The two chunk hooks use the same test so that every chunk is either both
 * read and forgotten or neither.
 */
package velretix.imm_ptl.core.compat.mixin_render_tweaks;

import com.mojang.logging.LogUtils;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.slf4j.Logger;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import velretix.imm_ptl.core.compat.IPFoliageCompat;

// Interactive Foliage is drawn only in the player's world: drawing is skipped in a portal view of
// another world, and the renderer is not fed chunk, light and block updates of other worlds.
@Mixin(targets = "net.karto.mc2.mc2_interactivefoliage.gpu.GpuFoliageRenderer", remap = false)
public class MixinInteractiveFoliageRenderer_PlayerWorldOnly {
	@Unique
	private static final Logger ip_LOGGER = LogUtils.getLogger();
	/**
	 * Static and never reset, so the skipped-draw message is logged only for the first such portal
	 * view.
	 */
	@Unique
	private static boolean ip_logged = false;

	@Inject(
		method = "draw",
		at = @At("HEAD"),
		cancellable = true
	)
	private static void ip_skipOtherWorldDraw(Vec3 camera, Frustum frustum, Matrix4f modelView, Matrix4f projection, CallbackInfo ci) {
		if (IPFoliageCompat.isOtherWorld()) {
			if (!ip_logged) {
				ip_logged = true;
				// The dimension is read from Minecraft.getInstance().level at this moment, so the
				// log shows whichever level the client holds during this pass.
				ip_LOGGER.info("[IPFoliage] Interactive Foliage is drawn only in the player's world; skipped in a portal view of {}", Minecraft.getInstance().level.dimension().location());
			}
			ci.cancel();
		}
	}

	// Do not read chunks of other worlds.
	@Inject(method = "discoverChunk", at = @At("HEAD"), cancellable = true)
	private static void ip_skipOtherWorldChunkLoad(ClientLevel level, LevelChunk chunk, CallbackInfo ci) {
		// Tests the level passed in rather than the current render state, since each chunk load
		// names its own level.
		if (IPFoliageCompat.isOtherWorld(level)) {
			ci.cancel();
		}
	}

	// Do not forget chunks of other worlds, as they were never read.
	@Inject(method = "forgetChunk", at = @At("HEAD"), cancellable = true)
	private static void ip_skipOtherWorldChunkUnload(ClientLevel level, LevelChunk chunk, CallbackInfo ci) {
		// Uses exactly the same test as discoverChunk so the read and forget decisions for a chunk
		// always agree.
		if (IPFoliageCompat.isOtherWorld(level)) {
			ci.cancel();
		}
	}

	/**
	 * Section, light and block notices carry only coordinates or a position, so these hooks fall
	 * back to the no-argument check.
	 */
	@Inject(method = "onSectionAsked", at = @At("HEAD"), cancellable = true)
	private static void ip_skipOtherWorldSectionAsked(int x, int y, int z,
													  CallbackInfo ci) {
		if (IPFoliageCompat.isOtherWorld()) {
			ci.cancel();
		}
	}

	@Inject(method = "onLightChanged", at = @At("HEAD"), cancellable = true)
	private static void ip_skipOtherWorldLight(int x, int y, int z, CallbackInfo ci) {
		if (IPFoliageCompat.isOtherWorld()) {
			ci.cancel();
		}
	}

	@Inject(method = "onBlockUpdated", at = @At("HEAD"), cancellable = true)
	private static void ip_skipOtherWorldBlockUpdate(BlockPos pos, BlockState state, CallbackInfo ci) {
		if (IPFoliageCompat.isOtherWorld()) {
			ci.cancel();
		}
	}

	@Inject(method = "onBlockChanged", at = @At("HEAD"), cancellable = true)
	private static void ip_skipOtherWorldBlockChange(BlockPos pos, CallbackInfo ci) {
		if (IPFoliageCompat.isOtherWorld()) {
			ci.cancel();
		}
	}
}
