// Stand-in for Distant Horizons' RenderUtil: the LOD near clip plane, in blocks: beyond the vanilla
// render distance, less a chunk of overlap.
package com.seibel.distanthorizons.core.util;

import net.minecraft.client.Minecraft;

public final class RenderUtil {
    private RenderUtil() {
    }

    public static float getNearClipPlaneInBlocks() {
        return Math.max(16, (Minecraft.getInstance().options.getEffectiveRenderDistance() - 1) * 16);
    }
}
