/*
 * Two wrappers around Vista's level renderer for viewfinder feeds. The doRender wrapper brackets
 * each render with IPVistaFeeds.beginFeed and endFeed, keyed by the texture's UUID and render
 * target, and switches to the viewfinder's own client world when needed. Inside that render, the
 * renderLevel wrapper hands the camera, both matrices and a callback that performs the real
 * LevelRenderer.renderLevel call to IPVistaFeeds.drawFeedLevel. The level is drawn only if
 * drawFeedLevel runs that callback.
 */
package velretix.imm_ptl.core.compat.mixin_render_tweaks;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.mehvahdjukaar.vista.client.renderer.SceneCameraSetup;
import net.mehvahdjukaar.vista.client.textures.perspective.PerspectiveTexture;
import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

import velretix.imm_ptl.core.ClientWorldLoader;
import velretix.imm_ptl.core.compat.IPVistaFeeds;

@Mixin(targets = "net.mehvahdjukaar.vista.client.renderer.VistaLevelRenderer", remap = false)
public class MixinVistaLevelRenderer_FeedWorld {
	// a viewfinder in another loaded client world is rendered with that world switched in
	@WrapMethod(
		method = "doRender",
		require = 0
	)
	private static void ip_renderInViewfinderWorld(
		Minecraft minecraft, PerspectiveTexture texture, BlockEntity blockEntity,
		SceneCameraSetup setup, float fov, boolean applyPostChain,
		Matrix4f customProjection, Vec3 cameraBfsPosOverride,
		Integer renderDistanceOverride, Operation<Void> original
	) {
		// Packing the original call into a Runnable lets the same render run either directly or
		// through withSwitchedWorld.
		Runnable submit = () -> original.call(
			minecraft, texture, blockEntity, setup, fov, applyPostChain,
			customProjection, cameraBfsPosOverride, renderDistanceOverride
		);
		// beginFeed runs before any world switch and endFeed runs in finally, so the feed is
		// closed even if rendering throws.
		IPVistaFeeds.beginFeed(texture.getAssociatedUUID(), texture.getRenderTarget());
		try {
			// A switch needs three conditions: the block entity's level is a ClientLevel, that
			// level is not the current one, and ClientWorldLoader still returns this exact
			// instance for its dimension. A level object the loader no longer returns fails the
			// last check and renders in the current world.
			if (blockEntity != null && blockEntity.getLevel() instanceof ClientLevel owningLevel
				&& owningLevel != minecraft.level
				&& ClientWorldLoader.getOptionalWorld(owningLevel.dimension()) == owningLevel) {
				ClientWorldLoader.withSwitchedWorld(owningLevel, submit);
			} else {
				submit.run();
			}
		} finally {
			IPVistaFeeds.endFeed();
		}
	}
	
	@WrapOperation(
		method = "renderLevel",
		at = @At(
			value = "INVOKE",
			target = "Lnet/minecraft/client/renderer/LevelRenderer;" +
				"renderLevel(" +
				"Lnet/minecraft/client/DeltaTracker;" +
				"Z" +
				"Lnet/minecraft/client/Camera;" +
				"Lnet/minecraft/client/renderer/GameRenderer;" +
				"Lnet/minecraft/client/renderer/LightTexture;" +
				"Lorg/joml/Matrix4f;" +
				"Lorg/joml/Matrix4f;" +
				")V"
		),
		require = 0
	)
	private static void ip_drawFeedFromItsCamera(
		LevelRenderer levelRenderer, DeltaTracker deltaTracker, boolean renderBlockOutline,
		Camera camera, GameRenderer gameRenderer, LightTexture lightTexture,
		Matrix4f frustumMatrix, Matrix4f projectionMatrix, Operation<Void> original
	) {
		// Only the camera and the two matrices are shared with drawFeedLevel; the remaining
		// arguments reach renderLevel through the callback unchanged.
		IPVistaFeeds.drawFeedLevel(
			camera, frustumMatrix, projectionMatrix,
			() -> original.call(
				levelRenderer, deltaTracker, renderBlockOutline, camera, gameRenderer,
				lightTexture, frustumMatrix, projectionMatrix
			)
		);
	}
}
