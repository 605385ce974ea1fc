/*
 * Client-side counterparts of the frame reads that use a ClientSubLevel's render pose rather than
 * its logical pose, so results follow what is drawn. Points go through transformPosition and
 * directions through transformNormal. pushAt builds a camera-relative drawing matrix, either a
 * plain translation or one passing through the render pose. Without Sable, or when nothing
 * contains the entity or position, the input comes back unchanged, or a plain translation is
 * pushed.
 */
package velretix.imm_ptl.core.compat.create_integration;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3f;
import org.joml.Matrix4d;
import org.joml.Matrix4f;

/**
 * The client half of the frame reads, using the sub-levels' render poses.
 *
 * <p>Kept apart from {@link IPElevatorFrames} so that server code does not
 * reference client classes.
 */
public final class IPElevatorFramesClient {
	
	private IPElevatorFramesClient() {}
	
	/** Where a point in this entity's frame is drawn, client side. */
	public static Vec3 pointToWorld(Entity entity, Vec3 inFrame) {
		Pose3dc pose = renderPoseOf(entity);
		return pose == null ? inFrame : pose.transformPosition(inFrame);
	}
	
	/** A direction in this entity's frame, rotated into the world as drawn, client side. */
	public static Vec3 normalToWorld(Entity entity, Vec3 inFrame) {
		Pose3dc pose = renderPoseOf(entity);
		// transformNormal is used rather than transformPosition because the value is a direction,
		// not a point.
		return pose == null ? inFrame : pose.transformNormal(inFrame);
	}
	
	/**
	 * Pushes a pose that draws at {@code pos} relative to the camera, through the
	 * render pose of the sub-level containing {@code pos} if there is one. The
	 * caller pops it.
	 */
	public static void pushAt(Level level, BlockPos pos, double camX, double camY, double camZ, PoseStack poseStack) {
		// The push happens before either branch, so the caller's single pop balances both paths.
		poseStack.pushPose();
		Pose3dc pose = IPElevatorFrames.SABLE
			&& Sable.HELPER.getContaining(level, pos) instanceof ClientSubLevel subLevel
				? subLevel.renderPose() : null;
		if (pose == null) {
			// Plain camera offset: a block at x 10 with the camera at x 8.5 is drawn 1.5 along X.
			poseStack.translate(pos.getX() - camX, pos.getY() - camY, pos.getZ() - camZ);
			return;
		}
		// Applied to a vertex from right to left: offset by the block position, apply the render
		// pose, then subtract the camera. Everything stays in doubles until after the camera is
		// subtracted, so large coordinates keep their precision before the float conversion.
		var matrix = new Matrix4d()
			.translation(-camX, -camY, -camZ)
			.mul(pose.bakeIntoMatrix(new Matrix4d()))
			.translate(pos.getX(), pos.getY(), pos.getZ());
		var drawing = new Matrix4f(matrix);
		poseStack.last().pose().mul(drawing);
		// Matrix3f.normal computes the inverse transpose of the 3x3 part, so normals stay
		// perpendicular to surfaces under the pose's rotation.
		poseStack.last().normal().mul(new Matrix3f(drawing).normal());
	}
	
	@Nullable
	private static Pose3dc renderPoseOf(Entity entity) {
		// SABLE is tested first, so Sable is never queried when it is not loaded.
		return IPElevatorFrames.SABLE
			&& Sable.HELPER.getContaining(entity) instanceof ClientSubLevel subLevel
				? subLevel.renderPose() : null;
	}
	
}
