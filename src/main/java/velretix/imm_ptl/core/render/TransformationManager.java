/*
 * Camera transformation helpers of the portal renderer.
 */
package velretix.imm_ptl.core.render;

import net.minecraft.world.phys.Vec3;

import velretix.imm_ptl.core.render.context_management.PortalRendering;

public final class TransformationManager {
    private TransformationManager() {
    }

    /** The camera position for portal distance tests: the camera of the world being drawn. */
    public static Vec3 getIsometricAdjustedCameraPos() {
        return PortalRendering.getRenderingCameraPos();
    }
}
