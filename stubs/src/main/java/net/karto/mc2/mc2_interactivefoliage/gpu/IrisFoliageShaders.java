// Stand-in for Interactive Foliage's Iris shaders: draws the foliage into the shadow map; it
// draws nothing and counts the shadow draws.
package net.karto.mc2.mc2_interactivefoliage.gpu;

import org.joml.Matrix4f;

public final class IrisFoliageShaders {
    private static int shadowDraws;

    private IrisFoliageShaders() {
    }

    public static void drawShadow(Matrix4f modelView, Matrix4f projection, double x, double y, double z) {
        shadowDraws++;
    }

    public static int shadowDraws() {
        return shadowDraws;
    }
}
