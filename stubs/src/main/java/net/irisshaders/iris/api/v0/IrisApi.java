// Stand-in for Iris's public API: whether a shader pack is in use and whether the shadow pass runs,
// as the Iris stand-in's state says.
package net.irisshaders.iris.api.v0;

import net.irisshaders.iris.Iris;

public final class IrisApi {
    private static final IrisApi INSTANCE = new IrisApi();

    public static IrisApi getInstance() {
        return INSTANCE;
    }

    public boolean isShaderPackInUse() {
        return Iris.getCurrentPack().isPresent();
    }

    public boolean isRenderingShadowPass() {
        return net.irisshaders.iris.shadows.ShadowRenderer.ACTIVE;
    }
}
