/*
 * What a portal animation driver returns for one moment: the change to apply to the side's
 * reference state (null for none) and whether the animation has ended.
 */
package velretix.imm_ptl.core.portal.animation;

import org.jetbrains.annotations.Nullable;

/**
 * @param delta      the change from the reference state, or null for none
 * @param isFinished true once the driver is done and may be removed
 */
public record AnimationResult(@Nullable DeltaUnilateralPortalState delta, boolean isFinished) {
}
