// Stand-in for Simulated's SimRenderTypes: the render type of laser beams.
package dev.simulated_team.simulated.index;

import net.minecraft.client.renderer.RenderType;

public final class SimRenderTypes {
    private static final RenderType LASER = new RenderType("simulated:laser");

    private SimRenderTypes() {
    }

    public static RenderType laser() {
        return LASER;
    }
}
