/*
 * Accessors for the elevator state kept on a far copy: a FarInfo describing its home dimension,
 * pulley, shaft and bottom plane, the current and previous targets, and the time of the last push.
 * FarInfo stores the bottom plane in home coordinates and shifts it into the copy's coordinates on
 * request.
 */
package velretix.imm_ptl.core.compat.create_integration;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * The IP state of an elevator contraption's far copy: its home, the shaft it
 * rides, and the targets it moves between.
 */
public interface IPElevatorFarCopy {
	
	/**
	 * Null until a FarInfo is set, and null again after ip$setFarInfo(null).
	 */
	@Nullable
	FarInfo ip$farInfo();
	
	void ip$setFarInfo(@Nullable FarInfo far);
	
	/** The position the copy is aimed at, or null when none is set. */
	@Nullable
	Vec3 ip$target();
	
	/** The previous target, or null when none is set. */
	@Nullable
	Vec3 ip$prevTarget();
	
	/**
	 * The two targets are only ever set together; there is no setter for just one of them.
	 */
	void ip$setTargets(Vec3 target, Vec3 prevTarget);
	
	/** The time of the last push. */
	long ip$lastPush();
	
	void ip$setLastPush(long time);
	
	/**
	 * @param bottomPlane {@link Double#NEGATIVE_INFINITY} when there is no bottom
	 *     plane; carried in the home's own coordinates.
	 */
	record FarInfo(
		ResourceKey<Level> homeDim, BlockPos pulleyPos, int index,
		IPElevatorShaft shaft, double bottomPlane
	) {
		
		/** The bottom plane shifted by the shaft's Y shift, in the far copy's coordinates. */
		public double farBottomPlaneY() {
			// Only Y is shifted. For example, bottomPlane 10 with a shift Y of -64 gives -54;
			// without a bottom plane the result stays negative infinity.
			return bottomPlane + shaft.shift().getY();
		}

		/** Whether a bottom plane is known. */
		public boolean hasBottom() {
			// An exact comparison works because the sentinel is stored as given, never computed.
			return bottomPlane != Double.NEGATIVE_INFINITY;
		}
	}
	
}
