// Stand-in for Minecraft's OverlayTexture: the packed overlay coordinates; NO_OVERLAY draws none.
package net.minecraft.client.renderer.texture;

public final class OverlayTexture {
    public static final int NO_OVERLAY = pack(0, 10);

    private OverlayTexture() {
    }

    public static int pack(int u, int v) {
        return u | v << 16;
    }
}
