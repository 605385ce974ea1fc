// Stand-in for Blaze3D's GlStateManager: the blend factor names and the active texture unit.
package com.mojang.blaze3d.platform;

public class GlStateManager {
    public enum SourceFactor { ZERO, ONE, SRC_ALPHA, ONE_MINUS_SRC_ALPHA }

    public enum DestFactor { ZERO, ONE, SRC_ALPHA, ONE_MINUS_SRC_ALPHA }

    private static int activeTexture = 0x84C0;

    public static int _getActiveTexture() {
        return activeTexture;
    }

    public static void _activeTexture(int texture) {
        activeTexture = texture;
    }
}
