/*
 * The outline of a portal's area in its own plane.
 */
package velretix.imm_ptl.core.portal.shape;

import net.minecraft.world.phys.AABB;

import velretix.imm_ptl.core.portal.animation.UnilateralPortalState;

public interface PortalShape {
    /**
     * Whether the box, projected onto the side's plane along its normal, falls inside the shape.
     */
    boolean isBoxInPortalProjection(UnilateralPortalState side, AABB box);
}
