// Stand-in for Iris's CameraUniforms: the far plane shader packs are given, the render distance in blocks.
package net.irisshaders.iris.uniforms;

import net.minecraft.client.Minecraft;

public final class CameraUniforms {
    private CameraUniforms() {
    }

    public static int getRenderDistanceInBlocks() {
        return Minecraft.getInstance().options.getEffectiveRenderDistance() * 16;
    }
}
