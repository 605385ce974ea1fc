// Stand-in for Iris's CommonUniforms: declares the uniforms every program gets (here the far plane).
package net.irisshaders.iris.uniforms;

import net.irisshaders.iris.gl.uniform.UniformHolder;
import net.irisshaders.iris.gl.uniform.UniformUpdateFrequency;
import net.irisshaders.iris.shaderpack.IdMap;
import net.irisshaders.iris.shaderpack.properties.PackDirectives;

public final class CommonUniforms {
    private CommonUniforms() {
    }

    public static void addNonDynamicUniforms(UniformHolder uniforms, IdMap idMap, PackDirectives directives,
                                             FrameUpdateNotifier updateNotifier) {
        uniforms.uniform1f(UniformUpdateFrequency.PER_FRAME, "far", CameraUniforms::getRenderDistanceInBlocks);
    }
}
