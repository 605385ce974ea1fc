/*
 * Wraps each intersects call DH makes while building its render list. The checks run in order.
 * First, a portal view distance cut rejects every box. Next, a box DH's frustum rejects stays
 * rejected. Only after that may IP's Sodium frustum culler remove a box: inner culling applies in
 * portal renders or while a rim portal is captured, and outer culling applies in the main pass.
 * Outside portal renders, shadow map passes skip both culler checks.
 */
package velretix.imm_ptl.core.compat.mixin_dh;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.seibel.distanthorizons.api.interfaces.override.rendering.IDhApiCullingFrustum;
import com.seibel.distanthorizons.core.render.RenderBufferHandler;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

import velretix.imm_ptl.core.compat.iris_compatibility.IrisInterface;
import velretix.imm_ptl.core.compat.sodium_compatibility.SodiumInterface;
import velretix.imm_ptl.core.render.IPFrustumCapture;
import velretix.imm_ptl.core.render.IPPortalViewDistance;
import velretix.imm_ptl.core.render.context_management.PortalRendering;

/**
 * Adds Immersive Portals' culling to DH's render list building: everything is culled while the
 * portal view distance has a cut, and otherwise boxes that IP's Sodium frustum culler can cull are skipped.
 */
@Mixin(value = RenderBufferHandler.class, remap = false)
public class MixinDhRenderBufferHandler_PortalViewDistance {
	
	// the boxes passed to the culler span the whole build height of the current level
	@WrapOperation(
		method = "buildRenderList",
		at = @At(
			value = "INVOKE",
			target = "Lcom/seibel/distanthorizons/api/interfaces/override/rendering/IDhApiCullingFrustum;intersects(IIII)Z"
		),
		require = 0
	)
	private boolean ip_cullAllInPortalViewWithCut(
		IDhApiCullingFrustum frustum,
		int minX, int minZ, int width, int detailLvl,
		Operation<Boolean> original
	) {
		// Returning false makes DH drop the box, so no LOD is drawn while a cut exists.
		if (IPPortalViewDistance.hasCut()) {
			return false;
		}
		// DH's own test runs first, so IP culling only narrows DH's result and never brings back a
		// rejected box.
		if (!original.call(frustum, minX, minZ, width, detailLvl)) {
			return false;
		}
		if (SodiumInterface.frustumCuller != null &&
			(PortalRendering.isRendering() || (IPFrustumCapture.rimPortal() != null && !IrisInterface.invoker.isRenderingShadowMap()))) {
			// inner culling for portal renders, and for the main pass while a rim portal is captured
			// (except during shadow mapping)
			ClientLevel level = Minecraft.getInstance().level;
			// With a null level there are no build height bounds, so the box is kept. For example,
			// minX 0, minZ 32 and width 64 give a box from x 0 to 64 and z 32 to 96, spanning the
			// level's full build height.
			return level == null ||
				!SodiumInterface.frustumCuller.canInnerCullWorldBox(
				minX, level.getMinBuildHeight(), minZ,
				minX + width, level.getMaxBuildHeight(), minZ + width
			);
		} else if (!PortalRendering.isRendering() && SodiumInterface.frustumCuller != null &&
			SodiumInterface.frustumCuller.getOuterCulling() != null && !IrisInterface.invoker.isRenderingShadowMap()) {
			// outer culling for the main pass when it is set up (except during shadow mapping)
			ClientLevel level = Minecraft.getInstance().level;
			// This uses the same box shape as the inner case, but is tested against the outer
			// culling that the main pass has set up.
			return level == null ||
				!SodiumInterface.frustumCuller.canOuterCullWorldBox(
				minX, level.getMinBuildHeight(), minZ,
				minX + width, level.getMaxBuildHeight(), minZ + width
			);
		}
		// When no IP culler applies, DH's own positive result stands.
		return true;
	}
}
