/*
 * Plain stand-in for the portal renderer's per-dimension render state (see README): it keeps the
 * dimension's own lightmap, which callers turn on to light geometry of that dimension. It draws
 * nothing.
 */
package velretix.imm_ptl.core.render.context_management;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LightTexture;

public class DimensionRenderHelper {
    public final ClientLevel world;
    public final LightTexture lightmapTexture = new LightTexture();

    public DimensionRenderHelper(ClientLevel world) {
        this.world = world;
    }
}
