/*
 * Wraps a Sable sub-level as an IPPortalFrame and finds such frames in a level. Every ShipFrame
 * method reads the sub-level's logical pose at call time, so a frame kept over time follows the
 * ship as it moves. frameOf finds a ship by id, frameAt by a block it contains, and shipsTouching
 * by an overlapping world box. blockEntitiesIn then lists the block entity positions inside one
 * ship's loaded plot chunks.
 */
package velretix.imm_ptl.core.compat.portal_pieces;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3d;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.plot.PlotChunkHolder;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4d;
import org.joml.Quaternionf;

import velretix.imm_ptl.core.compat.sable_straddle.IPShipScale;

/**
 * Portal frames for Sable ships: positions and directions are mapped through the
 * ship's logical pose.
 */
public final class IPPortalShipFrames {
	
	private IPPortalShipFrames() {
	}
	
	/**
	 * Record equality compares the wrapped sub-levels. toWorld and toLocal map through the same
	 * pose in opposite directions, as do the two direction mappings.
	 */
	public record ShipFrame(SubLevel subLevel) implements IPPortalFrame {
		
		@Override
		public Vec3 toWorld(Vec3 p) {
			return subLevel.logicalPose().transformPosition(p);
		}
		
		@Override
		public Vec3 toWorldDirection(Vec3 d) {
			return subLevel.logicalPose().transformNormal(d);
		}
		
		@Override
		public Vec3 toLocal(Vec3 p) {
			return subLevel.logicalPose().transformPositionInverse(p);
		}
		
		@Override
		public Vec3 toLocalDirection(Vec3 d) {
			return subLevel.logicalPose().transformNormalInverse(d);
		}
		
		@Override
		public boolean holds(Level level, BlockPos pos) {
			// True only when the sub-level found for the position is this very object, compared by
			// identity.
			return Sable.HELPER.getContaining(level, pos) == subLevel;
		}
		
		@Override
		public UUID ship() {
			return subLevel.getUniqueId();
		}
		
		@Override
		public Quaternionf rotation() {
			// Copied into a new quaternion, so callers may change the result without touching the
			// pose.
			return new Quaternionf().set(subLevel.logicalPose().orientation());
		}
		
		@Override
		public double scale() {
			return IPShipScale.of(subLevel.logicalPose());
		}
		
		@Override
		public Matrix4d matrix() {
			// A fresh matrix each call, filled from the current logical pose.
			return subLevel.logicalPose().bakeIntoMatrix(new Matrix4d());
		}
	}
	
	/**
	 * The frame of the ship with the given id.
	 *
	 * @return the ship frame, or null if the level has no such ship
	 */
	@Nullable
	public static IPPortalFrame frameOf(Level level, UUID ship) {
		// Null when the level has no sub-level container, or when the container has no ship with
		// this id.
		SubLevelContainer container = SubLevelContainer.getContainer(level);
		SubLevel subLevel = container == null ? null : container.getSubLevel(ship);
		return subLevel == null ? null : new ShipFrame(subLevel);
	}
	
	/**
	 * The frame of the ship containing the position, or null if no ship contains it.
	 */
	@Nullable
	public static IPPortalFrame frameAt(Level level, BlockPos pos) {
		SubLevel ship = Sable.HELPER.getContaining(level, pos);
		return ship == null ? null : new ShipFrame(ship);
	}
	
	public static List<BlockPos> blockEntitiesIn(IPPortalFrame frame, BlockPos min, BlockPos max) {
		List<BlockPos> found = new ArrayList<>();
		// Casts the frame, so only a ShipFrame may be passed. Only the plot's loaded chunks are
		// scanned. The bounds are inclusive on all three axes and are compared with block entity
		// positions as those chunks store them.
		for (PlotChunkHolder holder : ((ShipFrame) frame).subLevel().getPlot().getLoadedChunks()) {
			for (BlockPos pos : holder.getChunk().getBlockEntities().keySet()) {
				if (pos.getX() >= min.getX() && pos.getX() <= max.getX() && pos.getY() >= min.getY() && pos.getY() <= max.getY() && pos.getZ() >= min.getZ() && pos.getZ() <= max.getZ()) {
					found.add(pos);
				}
			}
		}
		return found;
	}
	
	@SuppressWarnings("unchecked")
	public static List<IPPortalFrame> shipsTouching(Level level, AABB world) {
		List<IPPortalFrame> frames = new ArrayList<>();
		// The result of getAllIntersecting is cast through Iterable<?> so its elements can be
		// taken as SubLevel, and each one gets its own new frame.
		Iterable<SubLevel> intersecting = (Iterable<SubLevel>) (Iterable<?>) Sable.HELPER.getAllIntersecting(
			level, new BoundingBox3d(world)
		);
		for (SubLevel ship : intersecting) {
			frames.add(new ShipFrame(ship));
		}
		return frames;
	}
}
