// Stand-in for Distant Horizons' render proxy: the LOD near clip plane shaders are given.
package com.seibel.distanthorizons.core.render;

import com.seibel.distanthorizons.core.util.RenderUtil;

public class DhApiRenderProxy {
    public float getNearClipPlaneDistanceInBlocks(float partialTicks) {
        return RenderUtil.getNearClipPlaneInBlocks();
    }
}
