/*
 * The plain portal shape: the width by height rectangle of the side.
 */
package velretix.imm_ptl.core.portal.shape;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import velretix.imm_ptl.core.portal.animation.UnilateralPortalState;

public final class RectangularPortalShape implements PortalShape {
    public static final RectangularPortalShape INSTANCE = new RectangularPortalShape();

    private RectangularPortalShape() {
    }

    /**
     * True when every corner of the box lies within half the width and half the height of the
     * side's centre, measured along its axes.
     */
    @Override
    public boolean isBoxInPortalProjection(UnilateralPortalState side, AABB box) {
        Vec3 axisW = side.getAxisW();
        Vec3 axisH = side.getAxisH();
        for (int corner = 0; corner < 8; corner++) {
            Vec3 offset = new Vec3(
                (corner & 1) == 0 ? box.minX : box.maxX,
                (corner & 2) == 0 ? box.minY : box.maxY,
                (corner & 4) == 0 ? box.minZ : box.maxZ
            ).subtract(side.position());
            if (Math.abs(offset.dot(axisW)) > side.width() / 2 || Math.abs(offset.dot(axisH)) > side.height() / 2) {
                return false;
            }
        }
        return true;
    }
}
