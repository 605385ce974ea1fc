/*
 * Keeps the far-side copies of an elevator contraption placed and drawn when a pulley's shaft
 * passes through a portal. Copies, held per home dimension, are re-placed from the home pulley's
 * moved contraption before each level render and after each client tick. Rendering then clips the
 * contraption against the shaft's plane on each side. The far magnet and belt are drawn either
 * through a copy (drawFarPulleyParts) or, for chain entries no copy drew, at the
 * after-block-entities stage. DRAWN, cleared in beforeLevelRender, keeps the two paths from
 * drawing one entry twice, and CHAINED is filled by track when setShaft receives a chain.
 */
package velretix.imm_ptl.core.compat.create_integration;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.simibubi.create.AllPartialModels;
import com.simibubi.create.AllSpriteShifts;
import com.simibubi.create.content.contraptions.AbstractContraptionEntity;
import com.simibubi.create.content.contraptions.elevator.ElevatorPulleyBlock;
import com.simibubi.create.content.contraptions.elevator.ElevatorPulleyBlockEntity;
import com.simibubi.create.content.contraptions.pulley.AbstractPulleyRenderer;
import com.simibubi.create.content.contraptions.pulley.PulleyRenderer;

import dev.engine_room.flywheel.api.visualization.VisualizationManager;
import dev.engine_room.flywheel.impl.visualization.VisualizationEventHandler;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

import net.createmod.catnip.math.AngleHelper;
import net.createmod.catnip.render.CachedBuffers;
import net.createmod.catnip.render.SpriteShiftEntry;
import net.createmod.catnip.render.SuperByteBuffer;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.jetbrains.annotations.Nullable;

import velretix.imm_ptl.core.ClientWorldLoader;
import velretix.imm_ptl.core.IPGlobal;
import velretix.imm_ptl.core.McHelper;
import velretix.imm_ptl.core.compat.iris_integration.IPIrisCompat;
import velretix.imm_ptl.core.render.context_management.PortalRendering;

/**
 * Client side of elevator pulleys whose shaft crosses a portal: places the far copies of the moved contraption, clips
 * the parts drawn on each side of the shaft's plane, and draws the pulley's magnet and belt on the far side.
 */
public final class IPElevatorPortalsClient {
	
	/**
	 * Zero normal with a distance of -1; flywheelPlane returns this one shared array, so callers
	 * must not write into it.
	 */
	private static final float[] REJECT = {0, 0, 0, -1};
	
	/// Pulleys that currently have a non-empty chain; weakly held, dropped once removed or emptied.
	private static final Set<ElevatorPulleyBlockEntity> CHAINED = Collections.newSetFromMap(new WeakHashMap<>());
	/// Pulley parts already drawn through a far copy in the current frame, so {@link #onRenderStage} skips them.
	private static final Set<Drawn> DRAWN = new HashSet<>();
	/**
	 * Guards listenToTicks so the post-tick listener is registered at most once.
	 */
	private static boolean tickListening;
	
	private IPElevatorPortalsClient() {}
	
	/// Whether the copy's level is one of the loaded client worlds.
	public static boolean isLive(Entity copy) {
		// Initialization is checked first so the client world set is never read before the loader
		// is ready.
		return ClientWorldLoader.getIsInitialized()
			&& ClientWorldLoader.getClientWorlds().contains(copy.level());
	}
	
	/// The clip plane for Flywheel's visual of a covered contraption, relative to the render origin, or [#REJECT] when the
	/// plane faces away from the portal clip; null when the entity is not covered.
	static float @Nullable [] flywheelPlane(@Nullable Entity entity, Vec3i renderOrigin) {
		var keep = entity == null ? null : IPElevatorPortals.keep(entity);
		if (keep == null) return null;
		// The normal is local up when the kept side is above the plane and local down otherwise,
		// then turned into world space by the entity's frame.
		var normal = IPElevatorFramesClient.normalToWorld(entity, new Vec3(0, keep.above() ? 1 : -1, 0));
		var clip = IPElevatorFramesClient.pointToWorld(entity, new Vec3(
			entity.getX(), keep.planeY(), entity.getZ()));
		var compensated = IPCreateCarriageCrossingClient.facesPortalClipAway(clip, normal);
		if (compensated) return REJECT;
		// Worked example: normal (0,1,0), clip y 64, render origin y 60 gives an offset y of 4 and
		// a plane of (0,1,0,-4), which is zero at the plane; with the 0.01 spill it becomes -3.99.
		var offset = clip.subtract(renderOrigin.getX(), renderOrigin.getY(), renderOrigin.getZ());
		// small bias while rendering through a portal
		var spill = PortalRendering.isRendering() ? 0.01 : 0.0;
		return new float[] {(float) normal.x, (float) normal.y, (float) normal.z, (float) (-normal.dot(offset) + spill)};
	}
	
	/// Queues a Flywheel visual for a copy that lives in a client level other than the player's.
	public static void ensureFarVisual(Entity copy) {
		var minecraft = Minecraft.getInstance();
		// Copies in the player's own level, or ones that already have a contraption embedding, get
		// no extra visual.
		if (copy.level() == minecraft.level
			|| IPFlywheelStraddleClip.hasContraptionEmbedding(copy)) return;
		if (!(copy.level() instanceof ClientLevel level)) return;
		
		// The manager is looked up, the add queued and Flywheel's client tick run while the far
		// level is the switched world.
		ClientWorldLoader.withSwitchedWorld(level, () -> {
			var manager = VisualizationManager.get(level);
			if (manager != null) {
				manager.entities().queueAdd(copy);
				VisualizationEventHandler.onClientTick(minecraft, level);
			}
		});
	}
	
	/// Whether the contraption's vanilla renderer should draw the part at the given local position.
	public static boolean drawsVanillaPart(AbstractContraptionEntity entity, BlockPos localPos) {
		var keep = IPElevatorPortals.keep(entity);
		if (keep == null) return true;
		// Only the world y of the block's center, at the current partial tick, decides which side
		// of the plane keeps the part.
		var y = entity.toGlobalVector(Vec3.atCenterOf(localPos), Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(true)).y;
		return keep.keeps(y);
	}
	
	/**
	 * Must run before any copy or onRenderStage draws in the frame, so DRAWN only holds this
	 * frame's entries.
	 */
	public static void beforeLevelRender() {
		DRAWN.clear();
		placeAllCopies();
	}
	
	static void listenToTicks() {
		if (tickListening) return;
		tickListening = true;
		NeoForge.EVENT_BUS.addListener(IPGlobal.PostClientTickEvent.class, e -> afterClientTick());
	}
	
	/// Re-places the copies after the client tick and keeps a seated player at the seat's position.
	private static void afterClientTick() {
		placeAllCopies();
		var player = Minecraft.getInstance().player;
		if (player != null && player.getVehicle() instanceof AbstractContraptionEntity vehicle
			&& IPElevatorPortals.keep(vehicle) != null) {
			var places = IPElevatorSeatCrossingClient.seatPlaces(vehicle, player);
			// only when the player is already close to the seat
			if (places == null || places[0].distanceToSqr(player.position()) > 0.25) return;
			if (IPElevatorFrames.isOnShip(vehicle)) {
				// keep the current position, only rewrite the previous-tick position by the seat's step
				var step = places[0].subtract(places[1]);
				// The previous-tick position becomes current minus (places[0] - places[1]), so
				// interpolation moves the player by exactly the seat's step.
				player.xo = player.xOld = player.getX() - step.x;
				player.yo = player.yOld = player.getY() - step.y;
				player.zo = player.zOld = player.getZ() - step.z;
			} else {
				McHelper.setPosAndLastTickPos(player, places[0], places[1]);
				McHelper.updateBoundingBox(player);
			}
		}
	}
	
	/**
	 * Skips copies that are removed, not in a loaded client level or lacking far info, and pulleys
	 * that are unloaded, not an elevator pulley, carry no contraption or have an empty chain.
	 */
	private static void placeAllCopies() {
		for (var byDim : IPElevatorPortals.clientCopies().entrySet()) {
			var homeLevel = ClientWorldLoader.getOptionalWorld(byDim.getKey());
			if (homeLevel == null) continue;
			for (var e : byDim.getValue().entrySet()) {
				var copy = e.getValue();
				var info = IPElevatorPortals.farInfo(copy);
				var pulleyPos = e.getKey().pulley();
				if (copy.isRemoved() || !isLive(copy) || info == null) continue;
				if (!homeLevel.isLoaded(pulleyPos)
					|| !(homeLevel.getBlockEntity(pulleyPos) instanceof ElevatorPulleyBlockEntity pulley)) continue;
				var contraption = pulley.movedContraption;
				if (contraption == null || ((IPElevatorPulley) pulley).ip$chain().isEmpty()) continue;
				IPElevatorPortals.placeFrom(contraption, copy, info.shaft());
			}
		}
	}
	
	/// Draws the home pulley's magnet and belt on the far side for the given copy, and marks them as drawn.
	public static void drawFarPulleyParts(AbstractContraptionEntity copy, double camX, double camY, double camZ,
										  float partialTick, PoseStack poseStack, MultiBufferSource buffers) {
		var info = IPElevatorPortals.farInfo(copy);
		if (info == null) return;
		var homeLevel = ClientWorldLoader.getOptionalWorld(info.homeDim());
		if (homeLevel == null || !homeLevel.isLoaded(info.pulleyPos())
			|| !(homeLevel.getBlockEntity(info.pulleyPos()) instanceof ElevatorPulleyBlockEntity pulley)
			|| ((IPElevatorPulley) pulley).ip$chain().isEmpty()) return;
		// Shadow-pass draws are not recorded, so they never suppress the main-pass draw in
		// onRenderStage.
		if (!IPIrisCompat.isRenderingShadowPass()) DRAWN.add(new Drawn(pulley, info.index()));
		// Without a bottom the lower cut is negative infinity, so the belt is not cut from below.
		drawPulleyParts(copy.level(), pulley, info.shaft(),
			info.hasBottom() ? info.farBottomPlaneY() : Double.NEGATIVE_INFINITY, camX, camY, camZ, partialTick, poseStack, buffers);
	}
	
	public static void track(ElevatorPulleyBlockEntity pulley) {
		// Only non-empty chains are added; onRenderStage drops entries once they are removed or
		// emptied.
		if (!((IPElevatorPulley) pulley).ip$chain().isEmpty()) CHAINED.add(pulley);
	}
	
	/// Draws the far parts of every tracked pulley whose shaft leads into the current level and that no copy drew this frame.
	public static void onRenderStage(RenderLevelStageEvent event) {
		if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_BLOCK_ENTITIES) return;
		if (CHAINED.isEmpty()) return;
		var minecraft = Minecraft.getInstance();
		var level = minecraft.level;
		if (level == null) return;
		
		var camera = event.getCamera().getPosition();
		var partialTick = event.getPartialTick().getGameTimeDeltaPartialTick(false);
		MultiBufferSource.BufferSource buffers = minecraft.renderBuffers().bufferSource();
		boolean drew = false;
		// Iterates a snapshot because CHAINED is pruned inside the loop.
		for (var pulley : List.copyOf(CHAINED)) {
			var chain = ((IPElevatorPulley) pulley).ip$chain();
			// Drops pulleys that are removed, emptied, or whose level is no longer one of the
			// client worlds.
			if (pulley.isRemoved() || chain.isEmpty() || !(pulley.getLevel() instanceof ClientLevel home)
				|| !ClientWorldLoader.getClientWorlds().contains(home)) {
				CHAINED.remove(pulley);
				continue;
			}
			for (int k = 0; k < chain.size(); k++) {
				var shaft = chain.get(k);
				// Only chain entries whose far side is the level being rendered, and that no copy
				// drew this frame, are handled.
				if (shaft.farDim() != level.dimension() || DRAWN.contains(new Drawn(pulley, k))) continue;
				// the next shaft of the chain cuts the belt from below
				double farBottom = k + 1 < chain.size()
					? chain.get(k + 1).planeY() + shaft.shift().getY()
					: Double.NEGATIVE_INFINITY;
				MultiBufferSource source = IPIrisCompat.beginBlockEntity(buffers, pulley.getBlockState());
				// The finally keeps every beginBlockEntity paired with endBlockEntity even if
				// drawing throws.
				try {
					drew |= drawPulleyParts(level, pulley, shaft, farBottom, camera.x, camera.y, camera.z, partialTick,
						new PoseStack(), source);
				} finally {
					IPIrisCompat.endBlockEntity();
				}
			}
		}
		// The solid batch is flushed here only when something was drawn and no shader pack is in
		// use.
		if (drew && !IPIrisCompat.isShaderPackInUse()) buffers.endBatch(RenderType.solid());
	}
	
	/// Draws one pulley's magnet and belt on the far side of the shaft, clipped between `farBottom` and the far plane.
	/// Returns whether anything was drawn.
	private static boolean drawPulleyParts(
		Level farLevel,
		ElevatorPulleyBlockEntity pulley,
		IPElevatorShaft shaft,
		double farBottom,
		double camX,
		double camY,
		double camZ,
		float partialTick,
		PoseStack poseStack,
		MultiBufferSource buffers
	) {
		float offset = PulleyRenderer.getBlockEntityOffset(partialTick, pulley);
		// Returns before pushing a pose, so no popPose is owed on this path or the next one.
		if (offset <= 0 || !PulleyRenderer.isPulleyRunning(pulley)) return false;
		var farPulleyPos = shaft.blockToFar(pulley.getBlockPos());
		var farPlane = shaft.farPlaneY();
		// The magnet bottom is the far pulley y minus the offset; at or above the far plane
		// nothing lies on the visible far side.
		if (farPulleyPos.getY() - offset >= farPlane) return false;
		
		var state = pulley.getBlockState();
		// The pulley's facing is mapped through the shaft to its far direction, then turned by 180
		// degrees like the magnet and belt models.
		float yAngle = 180 + AngleHelper.horizontalAngle(shaft.directionToFar(state.getValue(ElevatorPulleyBlock.HORIZONTAL_FACING)));
		var vc = buffers.getBuffer(RenderType.solid());
		
		// Pairs with the popPose at the end; any new early return after this line must pop too.
		IPElevatorFramesClient.pushAt(farLevel, farPulleyPos, camX, camY, camZ, poseStack);
		
		// The magnet is drawn only when its bottom lies in [farBottom, farPlane).
		if (farPulleyPos.getY() - offset < farPlane && farPulleyPos.getY() - offset >= farBottom) {
			var magnetBuf = CachedBuffers.partial(AllPartialModels.ELEVATOR_MAGNET, state);
			AbstractPulleyRenderer.renderAt(farLevel, magnetBuf.center().rotateYDegrees(yAngle)
				.uncenter(), offset, farPulleyPos, poseStack, vc);
		}
		
		SpriteShiftEntry beltFull = AllSpriteShifts.ELEVATOR_BELT;
		float timeScrolling = beltFull.getTarget().getV1() - beltFull.getTarget().getV0();
		// Fractional part of -(offset + 0.5), halved: offset 2.3 gives -2.8, minus floor -3, so
		// 0.2, then 0.1.
		double timeDiff = -(offset + 0.5) - Math.floor(-(offset + 0.5));
		timeDiff /= 2;
		var beltBuilder = CachedBuffers.partial(AllPartialModels.ELEVATOR_BELT, state);
		
		// Offset 2.3 runs i = 0, 1, 2 (2 < 2.05), giving segments with f = 2.3, 1.3, 0.3, each
		// spanning [pulley y - f, pulley y - f + 1].
		for (int i = 0; i < offset - .25f; i++) {
			float f = offset - i;
			double bottom = farPulleyPos.getY() - f;
			// Segments rise as i grows, so once one reaches the plane every later one does too.
			if (bottom >= farPlane) break;
			double from = Math.max(bottom, farBottom);
			double to = Math.min(bottom + 1, farPlane);
			// A segment wholly below farBottom or above the plane has an empty slice and is
			// skipped.
			if (to <= from) continue;
			beltBuilder.center().rotateYDegrees(yAngle).uncenter();
			if (from > bottom || to < bottom + 1) {
				// segment partially cut: draw only the visible slice
				var basePos = farPulleyPos.below((int) f);
				// Example: bottom 61.7, farBottom 62, plane 70 gives from 62 and to 62.7, so the
				// model moves up 0.3 and is scaled to 0.7 of its height; light comes from the
				// block f blocks below the pulley.
				beltBuilder.translate(0, -f + (from - bottom), 0).scale(1, (float) (to - from), 1)
					.shiftUVScrolling(beltFull, (float) timeDiff * timeScrolling)
					.light(LevelRenderer.getLightColor(farLevel, farLevel.getBlockState(basePos), basePos))
					.renderInto(poseStack, vc);
			} else {
				AbstractPulleyRenderer.renderAt(farLevel, beltBuilder.shiftUVScrolling(beltFull,
					(float) timeDiff * timeScrolling), f, farPulleyPos, poseStack, vc);
			}
		}
		
		poseStack.popPose();
		return true;
	}
	
	/// The belt offset limited to the shaft's plane.
	public static float beltOffset(ElevatorPulleyBlockEntity pulley, float offset) {
		var shaft = ((IPElevatorPulley) pulley).ip$shaft();
		if (shaft == null) return offset;
		// Caps the offset at the pulley's height above the plane: pulley y 80, plane 70, offset 15
		// gives 10; a plane above the pulley gives 0.
		return (float) Math.min(offset, Math.max(0, pulley.getBlockPos().getY() - shaft.planeY()));
	}
	
	/// Handles a vanilla pulley part that reaches below the shaft's plane: the magnet is skipped, a belt segment
	/// crossing the plane is drawn only above it. Returns false when the part is not affected.
	public static boolean vanillaPartAt(
		ElevatorPulleyBlockEntity pulley,
		LevelAccessor world,
		SuperByteBuffer partial,
		float offset,
		BlockPos pulleyPos,
		PoseStack ms,
		VertexConsumer buffer
	) {
		var shaft = ((IPElevatorPulley) pulley).ip$shaft();
		double bottom = pulleyPos.getY() - offset;
		// Parts whose bottom is at or above the plane, or pulleys without a shaft, stay with the
		// vanilla renderer.
		if (shaft == null || bottom >= shaft.planeY()) return false;
		double plane = shaft.planeY();
		double top = bottom + 1;
		// The magnet is recognized by identity with the cached magnet partial for this block
		// state.
		boolean magnet = partial == CachedBuffers.partial(AllPartialModels.ELEVATOR_MAGNET, pulley.getBlockState());
		if (magnet || top <= plane) {
			// Resets the cached buffer's transforms without drawing, so a skipped part leaves no
			// state for the next user.
			partial.reset();
			return true;
		}
		var basePos = pulleyPos.below((int) offset);
		// Example: pulley y 80, offset 10.4, plane 70 gives bottom 69.6 and top 70.6, so the part
		// moves down 10 and keeps 0.6 of its height.
		partial.translate(0, plane - pulleyPos.getY(), 0).scale(1, (float) (top - plane), 1)
			.light(LevelRenderer.getLightColor(world, world.getBlockState(basePos), basePos)).renderInto(ms, buffer);
		return true;
	}
	
	/// Whether the magnet has moved below the shaft's plane.
	public static boolean magnetPastPlane(ElevatorPulleyBlockEntity pulley, float offset) {
		var shaft = ((IPElevatorPulley) pulley).ip$shaft();
		// True once the magnet bottom, pulley y minus offset, is below the first shaft's plane.
		return shaft != null && pulley.getBlockPos().getY() - offset < shaft.planeY();
	}
	
	public static final class RemoteCallables {
		
		private RemoteCallables() {}
		
		/// Sets the chain of the pulley at the given position; an empty tag clears it.
		public static void setShaft(ResourceKey<Level> dimension, BlockPos pulley, CompoundTag tag) {
			if (!ClientWorldLoader.getIsInitialized()) return;
			// The target level is the loaded client world whose dimension key matches.
			var level = ClientWorldLoader.getClientWorlds().stream().filter(l -> l.dimension() == dimension).findFirst().orElse(null);
			if (level == null || !level.isLoaded(pulley)) return;
			var be = level.getBlockEntity(pulley);
			if (!(be instanceof ElevatorPulleyBlockEntity pulleyBe)) return;
			var shaft = tag.isEmpty() ? List.<IPElevatorShaft>of() : IPElevatorShaft.readChain(tag);
			IPElevatorPulley holder = (IPElevatorPulley) pulleyBe;
			// The chain is only replaced when it differs, so repeated identical messages keep the
			// current list.
			if (!shaft.equals(holder.ip$chain())) holder.ip$setChain(shaft);
			// Tracking runs even for an unchanged chain; an empty chain is never added.
			track(pulleyBe);
		}
		
	}
	
	/// A pulley's chain entry, identified by the pulley and its index in the chain.
	private record Drawn(ElevatorPulleyBlockEntity pulley, int index) {}
	
}
