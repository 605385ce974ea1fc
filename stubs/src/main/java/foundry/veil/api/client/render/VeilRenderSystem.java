// Stand-in for Veil's VeilRenderSystem: keeps the screen size its framebuffers are made for.
package foundry.veil.api.client.render;

public final class VeilRenderSystem {
    private static int screenWidth;
    private static int screenHeight;

    private VeilRenderSystem() {
    }

    /** Veil's framebuffers follow the main framebuffer's new size. */
    public static void resize(int width, int height) {
        screenWidth = width;
        screenHeight = height;
    }

    public static int screenWidth() {
        return screenWidth;
    }

    public static int screenHeight() {
        return screenHeight;
    }
}
