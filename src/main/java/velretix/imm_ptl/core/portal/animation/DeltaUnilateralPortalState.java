/*
 * A change to one side of a portal: an offset added to its position, a rotation applied before
 * its orientation, and a scaling of its sizes (x width, y height, z thickness). Each part may be
 * null, which leaves that part unchanged. fromDiff gives the change from one state to another.
 */
package velretix.imm_ptl.core.portal.animation;

import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

import velretix.q_misc_util.my_util.DQuaternion;

/**
 * See {@link UnilateralPortalState#apply} for how a delta moves a side.
 */
public record DeltaUnilateralPortalState(
    @Nullable Vec3 offset, @Nullable DQuaternion rotation, @Nullable Vec3 sizeScaling
) {
    /**
     * The delta that takes {@code from} to {@code to}: {@code from.apply(fromDiff(from, to))}
     * equals {@code to} up to rounding. The dimension is not part of a delta, and a size that is 0
     * in {@code from} gets the ratio 1 (it cannot be scaled to anything else).
     */
    public static DeltaUnilateralPortalState fromDiff(UnilateralPortalState from, UnilateralPortalState to) {
        return new DeltaUnilateralPortalState(
            to.position().subtract(from.position()),
            to.orientation().hamiltonProduct(from.orientation().getConjugated()),
            new Vec3(
                ratio(to.width(), from.width()),
                ratio(to.height(), from.height()),
                ratio(to.thickness(), from.thickness())
            )
        );
    }
    
    private static double ratio(double to, double from) {
        return from == 0 ? 1 : to / from;
    }
}
