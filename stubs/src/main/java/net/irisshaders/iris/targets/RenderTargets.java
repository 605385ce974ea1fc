// Stand-in for Iris's RenderTargets: a pipeline's targets; its depth textures have ids of their own.
package net.irisshaders.iris.targets;

import net.irisshaders.iris.gl.texture.DepthTexture;

public class RenderTargets {
    private final DepthTexture depthTextureNoTranslucents = new DepthTexture();

    public DepthTexture getDepthTextureNoTranslucents() {
        return depthTextureNoTranslucents;
    }
}
