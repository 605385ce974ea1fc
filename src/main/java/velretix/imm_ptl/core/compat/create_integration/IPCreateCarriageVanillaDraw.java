/*
 * Draws carriages that straddle a portal when the vanilla entity renderer is used, meaning no
 * Flywheel backend is on. For the near half, cutNear wraps the buffers in a plane clip built from
 * the crossing's keep plane, and afterRender must follow to flush it. For the far half,
 * onRenderStage renders each carriage again at AFTER_ENTITIES, moved through its portal with the
 * keep normal reversed. drawingFarHalf marks that second pass so isSkipped and cutNear leave it
 * alone.
 */
package velretix.imm_ptl.core.compat.create_integration;

import com.mojang.blaze3d.vertex.PoseStack;
import com.simibubi.create.content.trains.entity.CarriageContraptionEntity;

import dev.engine_room.flywheel.api.backend.BackendManager;

import java.util.ArrayList;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

import velretix.imm_ptl.core.CHelper;
import velretix.imm_ptl.core.compat.iris_integration.IPIrisCompat;
import velretix.imm_ptl.core.compat.sable_straddle.client.IPPlaneClippingBufferSource;
import velretix.imm_ptl.core.ducks.IEWorldRenderer;
import velretix.imm_ptl.core.portal.Portal;
import velretix.imm_ptl.core.render.context_management.PortalRendering;

public final class IPCreateCarriageVanillaDraw {
	/**
	 * Clip source of the current near-half render; it is set by cutNear and flushed and cleared by
	 * afterRender.
	 */
	@Nullable
	private static IPPlaneClippingBufferSource cut;

	/**
	 * True only during the render call in drawFarHalf, and reset in its finally block.
	 */
	private static boolean drawingFarHalf;

	private IPCreateCarriageVanillaDraw() {}

	private static boolean applies() {
		return !IPCreateCarriageCrossing.STOCK && !BackendManager.isBackendOn();
	}

	public static boolean isDrawingFarHalf() {
		return drawingFarHalf;
	}

	/**
	 * Skips the whole carriage when the client hides it, or when facesPortalClipAway holds for its
	 * keep plane.
	 */
	public static boolean isSkipped(CarriageContraptionEntity entity) {
		if (!applies() || drawingFarHalf) {
			return false;
		}
		if (IPCreateCarriageCrossingClient.isHidden(entity)) {
			return true;
		}
		IPCreateCarriageCrossing.Crossing crossing = IPCreateCarriageCrossingClient.crossingOf(entity);
		return crossing != null && IPCreateCarriageCrossingClient.facesPortalClipAway(
			IPCreateTrainShipsClient.renderPoint(entity, crossing.keepPoint()),
			IPCreateTrainShipsClient.renderDirection(entity, crossing.keepNormal())
		);
	}

	public static MultiBufferSource cutNear(CarriageContraptionEntity entity, MultiBufferSource buffers) {
		// Cleared first, so afterRender only flushes a source made for this entity.
		cut = null;
		IPCreateCarriageCrossing.Crossing crossing = IPCreateCarriageCrossingClient.crossingOf(entity);
		if (!applies() || drawingFarHalf || crossing == null) {
			return buffers;
		}
		cut = planeCut(
			buffers,
			IPCreateTrainShipsClient.renderPoint(entity, crossing.keepPoint()),
			IPCreateTrainShipsClient.renderDirection(entity, crossing.keepNormal()),
			CHelper.getCurrentCameraPos()
		);
		return cut;
	}

	public static void afterRender() {
		if (cut != null) {
			cut.flush();
			cut = null;
		}
	}

	private static IPPlaneClippingBufferSource planeCut(
		MultiBufferSource buffers, Vec3 point, Vec3 keepNormal, Vec3 camera
	) {
		// During portal rendering the plane moves 0.01 against the keep normal, so the kept part
		// reaches slightly past the portal plane.
		double seam = PortalRendering.isRendering() ? 0.01 : 0.0;
		// The anchor is expressed relative to the camera.
		Vec3 anchor = point.subtract(camera).subtract(keepNormal.scale(seam));
		return new IPPlaneClippingBufferSource(
			buffers,
			new Vector3f((float) keepNormal.x, (float) keepNormal.y, (float) keepNormal.z),
			new Vector3f((float) anchor.x, (float) anchor.y, (float) anchor.z)
		);
	}

	public static void onRenderStage(RenderLevelStageEvent event) {
		if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES || !applies()) {
			return;
		}
		Map<CarriageContraptionEntity, IPCreateCarriageCrossing.Crossing> farHalves =
			IPCreateCarriageCrossingClient.farHalves();
		Minecraft minecraft = Minecraft.getInstance();
		ClientLevel level = minecraft.level;
		if (farHalves.isEmpty() || level == null) {
			return;
		}
		Vec3 camera = event.getCamera().getPosition();
		float partialTicks = event.getPartialTick().getGameTimeDeltaPartialTick(false);
		MultiBufferSource.BufferSource buffers = minecraft.renderBuffers().bufferSource();
		boolean drew = false;
		// Iterates over a copy, so changes to the map during drawing do not disturb the loop.
		for (Map.Entry<CarriageContraptionEntity, IPCreateCarriageCrossing.Crossing> entry
			: new ArrayList<>(farHalves.entrySet())) {
			CarriageContraptionEntity entity = entry.getKey();
			Portal portal = entry.getValue().portal();
			if (entity == null || entity.isRemoved() ||
				portal.isRemoved() || !portal.getDestDim().equals(level.dimension())) {
				continue;
			}
			drew |= drawFarHalf(minecraft, entity, entry.getValue(), portal, camera, partialTicks, buffers);
		}
		// The batch is ended only when something was drawn and no shader pack is in use.
		if (drew && !IPIrisCompat.isShaderPackInUse()) {
			buffers.endBatch();
		}
	}

	private static boolean drawFarHalf(
		Minecraft minecraft,
		CarriageContraptionEntity entity,
		IPCreateCarriageCrossing.Crossing crossing,
		Portal portal,
		Vec3 camera,
		float partialTicks,
		MultiBufferSource buffers
	) {
		// The keep point and normal are mapped through the portal, and the normal is negated
		// because the far side keeps the opposite half.
		Vec3 point = portal.transformPoint(
			IPCreateTrainShipsClient.renderPoint(entity, crossing.keepPoint()));
		Vec3 keepNormal = portal.transformLocalVecNonScale(
			IPCreateTrainShipsClient.renderDirection(entity, crossing.keepNormal())).scale(-1);
		if (IPCreateCarriageCrossingClient.facesPortalClipAway(point, keepNormal)) {
			return false;
		}
		IPPlaneClippingBufferSource farCut = planeCut(buffers, point, keepNormal, camera);
		// The camera is mapped back to the source side and the pose applies the portal's rotation
		// and scale, so the carriage drawn at its own position appears at the destination.
		Vec3 mappedCamera = portal.inverseTransformPoint(camera);
		PoseStack pose = new PoseStack();
		pose.mulPose(portal.getRotationD().toMcQuaternion());
		float scale = (float) portal.getScale();
		pose.scale(scale, scale, scale);
		// The flag keeps isSkipped and cutNear out of this pass; the finally block resets it and
		// flushes the clip even if rendering throws.
		drawingFarHalf = true;
		try {
			((IEWorldRenderer) minecraft.levelRenderer).ip_myRenderEntity(
				entity, mappedCamera.x, mappedCamera.y, mappedCamera.z, partialTicks, pose, farCut);
		} finally {
			drawingFarHalf = false;
			farCut.flush();
		}
		return true;
	}
}
