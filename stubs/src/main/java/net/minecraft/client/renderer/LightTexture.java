// Stand-in for Minecraft's LightTexture: a level's lightmap, its pixels in memory. It keeps whether
// its light layer is turned on and uploads nothing.
package net.minecraft.client.renderer;

public class LightTexture implements AutoCloseable {
    /** The 16 x 16 lightmap: block light by x, sky light by y. */
    private final com.mojang.blaze3d.platform.NativeImage lightPixels = new com.mojang.blaze3d.platform.NativeImage(16, 16, false);
    private boolean on;

    /** Packs block and sky light (0-15 each) as vertices carry them. */
    public static int pack(int block, int sky) {
        return block << 4 | sky << 20;
    }

    public static int block(int packed) {
        return packed >>> 4 & 0xF;
    }

    public static int sky(int packed) {
        return packed >>> 20 & 0xF;
    }

    public void turnOnLightLayer() {
        on = true;
    }

    public void turnOffLightLayer() {
        on = false;
    }

    public boolean isLightLayerOn() {
        return on;
    }

    @Override
    public void close() {
    }
}
