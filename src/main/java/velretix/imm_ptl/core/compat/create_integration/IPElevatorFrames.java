/*
 * Every public method checks SABLE. It then either delegates to the nested Ships class or returns
 * a neutral result: the input unchanged, null, 0 or false. Ships finds the sub-level containing a
 * point or entity and takes its logical pose. It maps frame coordinates to level coordinates with
 * the forward transform and level to frame with the inverse. Boxes are carried through all eight
 * corners. Collider refresh goes through the physics pipeline of a server level.
 */
package velretix.imm_ptl.core.compat.create_integration;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.physics.PhysicsPipeline;
import dev.ryanhcode.sable.api.sublevel.KinematicContraption;
import dev.ryanhcode.sable.companion.math.BoundingBox3d;
import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModList;

import org.jetbrains.annotations.Nullable;

import velretix.imm_ptl.core.compat.sable_integration.IPRapierPipelineContraptions;

/**
 * Conversions of points, boxes and distances between a level's coordinates and
 * the frames of Sable sub-levels, for the elevator handling.
 *
 * <p>Every call falls back to the plain level coordinates when Sable is not loaded.
 */
public final class IPElevatorFrames {
	
	/**
	 * Computed once when the class loads, so every later call sees the same answer.
	 */
	public static final boolean SABLE = ModList.get().isLoaded("sable");
	
	private IPElevatorFrames() {}
	
	/** The id of the sub-level containing {@code pos}, or null when there is none. */
	@Nullable
	public static UUID shipAt(Level level, BlockPos pos) {
		return SABLE ? Ships.shipAt(level, pos) : null;
	}
	
	/**
	 * The plot block of a ship covering the world position {@code world} when that
	 * block is not air; otherwise {@code world} itself.
	 */
	public static BlockPos blockAt(Level level, BlockPos world) {
		return SABLE ? Ships.blockAt(level, world) : world;
	}
	
	/** Where a point stored in this entity's frame is, in level coordinates. */
	public static Vec3 toWorldOf(Entity entity, Vec3 framePos) {
		return SABLE ? Ships.toWorldOf(entity, framePos) : framePos;
	}
	
	/**
	 * How many chunks the ships intersecting chunk (chunkX, chunkZ) reach beyond
	 * it; the largest over all of them, 0 when there is none.
	 */
	public static int shipChunkRadius(Level level, int chunkX, int chunkZ) {
		return SABLE ? Ships.shipChunkRadius(level, chunkX, chunkZ) : 0;
	}
	
	public static boolean isOnShip(Entity entity) {
		return SABLE && Ships.isOnShip(entity);
	}
	
	/**
	 * Removes and re-adds this contraption in the server's physics pipeline so its
	 * collider is rebuilt. Contraptions the pipeline does not track are skipped.
	 */
	public static void refreshCollider(Entity contraption) {
		if (SABLE) {
			Ships.refreshCollider(contraption);
		}
	}
	
	/** The level coordinates of a point stored in this position's frame. */
	public static Vec3 toWorld(Level level, Vec3 framePos) {
		return SABLE ? Ships.toWorld(level, framePos) : framePos;
	}
	
	/** {@code box}, stored in the frame containing {@code inFrame}, in level coordinates. */
	public static AABB worldBox(Level level, Vec3 inFrame, AABB box) {
		return SABLE ? Ships.worldBox(level, inFrame, box) : box;
	}
	
	/** A world box's vertical extent, in {@code contraption}'s frame. */
	public static double[] frameYRange(Entity contraption, AABB worldBox) {
		// Without Sable the world box is used as is, so the range is simply its Y bounds.
		AABB box = SABLE ? Ships.toFrameOf(contraption, worldBox) : worldBox;
		return new double[] { box.minY, box.maxY };
	}
	
	/** The squared distance between two points that may not share a frame. */
	public static double distanceSqr(Level level, Vec3 a, Vec3 b) {
		return SABLE ? Ships.distanceSqr(level, a, b) : a.distanceToSqr(b);
	}
	
	/** The Sable-dependent reads, only reached when Sable is loaded. */
	private static final class Ships {
		
		@Nullable
		static UUID shipAt(Level level, BlockPos pos) {
			SubLevel ship = Sable.HELPER.getContaining(level, pos);
			return ship == null ? null : ship.getUniqueId();
		}
		
		static BlockPos blockAt(Level level, BlockPos world) {
			// For each ship touching the block, the block centre is mapped into plot coordinates
			// with the inverse pose. The first ship whose plot block really lies in it and is not
			// air wins, so when ships overlap, iteration order decides.
			for (SubLevel ship : Sable.HELPER.getAllIntersecting(level, new BoundingBox3d(world))) {
				BlockPos plot = BlockPos.containing(
					ship.logicalPose().transformPositionInverse(Vec3.atCenterOf(world)));
				// The containing check rejects a mapped position that falls outside this ship's
				// own plot.
				if (Sable.HELPER.getContaining(level, plot) == ship && !level.getBlockState(plot).isAir()) {
					return plot;
				}
			}
			return world;
		}
		
		static Vec3 toWorldOf(Entity entity, Vec3 framePos) {
			Pose3dc pose = poseOf(entity);
			return pose == null ? framePos : pose.transformPosition(framePos);
		}
		
		static int shipChunkRadius(Level level, int chunkX, int chunkZ) {
			// Shifting by 4 gives the chunk's first block, e.g. chunk 3 starts at 48; the query
			// box spans the whole build height.
			double x0 = chunkX << 4;
			double z0 = chunkZ << 4;
			int radius = 0;
			for (SubLevel ship : Sable.HELPER.getAllIntersecting(level, new BoundingBox3d(
				x0, level.getMinBuildHeight(), z0, x0 + 16, level.getMaxBuildHeight(), z0 + 16))) {
				BoundingBox3dc box = ship.boundingBox();
				// Floor before the shift keeps negative coordinates in the right chunk: -0.5
				// floors to -1, and -1 >> 4 is -1. Example in chunk 3: box minX 20 (chunk 1) and
				// maxX 90 (chunk 5) give max(3-1, 5-3) = 2. Negative reaches lose to the starting
				// 0.
				radius = Math.max(radius, Math.max(
					Math.max(
						chunkX - ((int) Math.floor(box.minX()) >> 4),
						((int) Math.floor(box.maxX()) >> 4) - chunkX),
					Math.max(
						chunkZ - ((int) Math.floor(box.minZ()) >> 4),
						((int) Math.floor(box.maxZ()) >> 4) - chunkZ)));
			}
			return radius;
		}
		
		static boolean isOnShip(Entity entity) {
			return Sable.HELPER.getContaining(entity) != null;
		}
		
		static void refreshCollider(Entity contraption) {
			// Only kinematic contraptions in a server level reach the pipeline; client-side
			// entities and other entities return here.
			if (!(contraption instanceof KinematicContraption kinematic
				&& contraption.level() instanceof ServerLevel level)) {
				return;
			}
			PhysicsPipeline pipeline = SubLevelPhysicsSystem.require(level).getPipeline();
			// The tracking check means only contraptions the pipeline already holds are removed
			// and re-added; others are never added here.
			if (pipeline instanceof IPRapierPipelineContraptions tracked && tracked.ip_hasContraption(kinematic)) {
				// Re-adding rebuilds the collider
				pipeline.remove(kinematic);
				pipeline.add(kinematic);
			}
		}
		
		static Vec3 toWorld(Level level, Vec3 framePos) {
			// The sub-level is found from the point's own coordinates, so a point outside every
			// sub-level comes back unchanged.
			Pose3dc pose = poseAt(level, framePos);
			return pose == null ? framePos : pose.transformPosition(framePos);
		}
		
		static AABB worldBox(Level level, Vec3 inFrame, AABB box) {
			// The pose comes from inFrame, not from the box, so one pose is applied to all eight
			// corners.
			Pose3dc pose = poseAt(level, inFrame);
			return pose == null ? box : transformed(box, pose, false);
		}
		
		static AABB toFrameOf(Entity contraption, AABB worldBox) {
			Pose3dc pose = poseOf(contraption);
			return pose == null ? worldBox : transformed(worldBox, pose, true);
		}
		
		static double distanceSqr(Level level, Vec3 a, Vec3 b) {
			// Unlike the other reads, there is no fallback here; the whole computation is Sable's.
			return Sable.HELPER.distanceSquaredWithSubLevels(level, a, b);
		}
		
		@Nullable
		private static Pose3dc poseAt(Level level, Vec3 pos) {
			SubLevel ship = Sable.HELPER.getContaining(level, pos);
			return ship == null ? null : ship.logicalPose();
		}
		
		@Nullable
		private static Pose3dc poseOf(Entity entity) {
			SubLevel ship = Sable.HELPER.getContaining(entity);
			return ship == null ? null : ship.logicalPose();
		}
		
		/**
		 * The result is the axis-aligned bounds of the eight transformed corners, so a rotated box
		 * grows. For example, a unit cube turned 45° about Y spans about 1.41 in X and Z. With
		 * inverse true the mapping is level to frame.
		 */
		private static AABB transformed(AABB box, Pose3dc pose, boolean inverse) {
			double minX = Double.POSITIVE_INFINITY;
			double minY = Double.POSITIVE_INFINITY;
			double minZ = Double.POSITIVE_INFINITY;
			double maxX = Double.NEGATIVE_INFINITY;
			double maxY = Double.NEGATIVE_INFINITY;
			double maxZ = Double.NEGATIVE_INFINITY;
			for (int i = 0; i < 8; i++) {
				// Bits 0, 1 and 2 of i pick min or max on X, Y and Z, so i=0 is the min corner and
				// i=7 the max corner.
				Vec3 corner = new Vec3(
					(i & 1) == 0 ? box.minX : box.maxX,
					(i & 2) == 0 ? box.minY : box.maxY,
					(i & 4) == 0 ? box.minZ : box.maxZ);
				Vec3 p = inverse
					? pose.transformPositionInverse(corner) : pose.transformPosition(corner);
				minX = Math.min(minX, p.x);
				minY = Math.min(minY, p.y);
				minZ = Math.min(minZ, p.z);
				maxX = Math.max(maxX, p.x);
				maxY = Math.max(maxY, p.y);
				maxZ = Math.max(maxZ, p.z);
			}
			return new AABB(minX, minY, minZ, maxX, maxY, maxZ);
		}
		
	}
	
}
