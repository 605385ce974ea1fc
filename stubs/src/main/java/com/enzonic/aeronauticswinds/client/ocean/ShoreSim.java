// Stand-in for Create: Atmospherics' shore wave simulation: prepared before each level drawn, it
// is live while the camera is near sea level; prepare answers whether it is.
package com.enzonic.aeronauticswinds.client.ocean;

import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

public final class ShoreSim {
    private static final double SEA_LEVEL = 63;
    private static final double SHORE_RANGE = 48;

    private static boolean live;

    private ShoreSim() {
    }

    public static boolean prepare(RenderLevelStageEvent event) {
        live = Math.abs(event.getCamera().getPosition().y - SEA_LEVEL) <= SHORE_RANGE;
        return live;
    }

    public static boolean isLive() {
        return live;
    }
}
