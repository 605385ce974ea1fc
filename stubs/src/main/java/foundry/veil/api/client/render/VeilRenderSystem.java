// Stand-in for Veil's VeilRenderSystem: keeps the screen size its framebuffers are made for and
// the shader program bound now.
package foundry.veil.api.client.render;

import foundry.veil.api.client.render.shader.program.ShaderProgram;

import org.jetbrains.annotations.Nullable;

public final class VeilRenderSystem {
    private static int screenWidth;
    private static int screenHeight;
    @Nullable
    private static ShaderProgram shader;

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

    @Nullable
    public static ShaderProgram getShader() {
        return shader;
    }

    public static void setShader(@Nullable ShaderProgram program) {
        shader = program;
    }
}
