// Stand-in for Distant Horizons' GL terrain shader program. It needs a GL context, so the stand-in LOD
// renderer never makes one; it fills the near clip uniform from RenderUtil.
package com.seibel.distanthorizons.common.render.openGl.terrain;

import com.seibel.distanthorizons.api.methods.events.sharedParameterObjects.DhApiRenderParam;
import com.seibel.distanthorizons.common.render.openGl.glObject.shader.GlShaderProgram;
import com.seibel.distanthorizons.core.util.RenderUtil;

public class GlDhTerrainShaderProgram_neoforge extends GlShaderProgram {
    private float nearClip;

    public GlDhTerrainShaderProgram_neoforge(int id) {
        super(id);
    }

    public void fillUniformData(DhApiRenderParam renderParameters) {
        nearClip = RenderUtil.getNearClipPlaneInBlocks();
    }

    public float getNearClip() {
        return nearClip;
    }
}
