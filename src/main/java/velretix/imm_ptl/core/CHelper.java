/*
 * Static helpers for the client.
 */
package velretix.imm_ptl.core;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;

public final class CHelper {
    private CHelper() {
    }

    /**
     * Where the camera being rendered now is, in the world.
     */
    public static Vec3 getCurrentCameraPos() {
        return Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
    }
}
