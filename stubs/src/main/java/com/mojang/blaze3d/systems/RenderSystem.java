// Stand-in for Blaze3D's RenderSystem: keeps the render state callers set and read back
// (matrices, shader, depth, blend, colour mask, scissor, fog, active texture unit); it draws nothing.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.shaders.FogShape;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexSorting;

import java.util.function.Supplier;

import net.minecraft.client.renderer.ShaderInstance;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Matrix4fStack;

public final class RenderSystem {
    private static Matrix4f projectionMatrix = new Matrix4f();
    private static VertexSorting vertexSorting = VertexSorting.DISTANCE_TO_ORIGIN;
    private static final Matrix4fStack MODEL_VIEW_STACK = new Matrix4fStack(16);
    private static final Tesselator TESSELATOR = new Tesselator();
    @Nullable
    private static ShaderInstance shader;
    private static boolean depthTest = true;
    private static boolean depthMask = true;
    /** GL_LEQUAL. */
    private static int depthFunc = 0x0203;
    private static boolean blend;
    private static boolean cull = true;
    private static final boolean[] COLOR_MASK = {true, true, true, true};
    @Nullable
    private static int[] scissor;
    private static final int[] VIEWPORT = new int[4];
    private static float fogStart;
    private static float fogEnd;
    private static FogShape fogShape = FogShape.SPHERE;
    private static final float[] FOG_COLOR = {0, 0, 0, 0};
    private static final int[] SHADER_TEXTURES = new int[12];

    private RenderSystem() {
    }

    public static Matrix4f getProjectionMatrix() {
        return projectionMatrix;
    }

    public static void setProjectionMatrix(Matrix4f matrix, VertexSorting sorting) {
        vertexSorting = sorting;
        projectionMatrix = new Matrix4f(matrix);
    }

    public static Matrix4fStack getModelViewStack() {
        return MODEL_VIEW_STACK;
    }

    public static Matrix4f getModelViewMatrix() {
        return MODEL_VIEW_STACK;
    }

    public static void applyModelViewMatrix() {
    }

    public static Tesselator renderThreadTesselator() {
        return TESSELATOR;
    }

    public static void setShader(Supplier<ShaderInstance> supplier) {
        shader = supplier.get();
    }

    @Nullable
    public static ShaderInstance getShader() {
        return shader;
    }

    public static void enableDepthTest() {
        depthTest = true;
    }

    public static void disableDepthTest() {
        depthTest = false;
    }

    public static boolean isDepthTestEnabled() {
        return depthTest;
    }

    public static void depthFunc(int function) {
        depthFunc = function;
    }

    public static int getDepthFunc() {
        return depthFunc;
    }

    public static void depthMask(boolean write) {
        depthMask = write;
    }

    public static boolean isDepthMask() {
        return depthMask;
    }

    public static void enableBlend() {
        blend = true;
    }

    public static void disableBlend() {
        blend = false;
    }

    public static boolean isBlendEnabled() {
        return blend;
    }

    public static void enableCull() {
        cull = true;
    }

    public static void disableCull() {
        cull = false;
    }

    public static boolean isCullEnabled() {
        return cull;
    }

    /**
     * Ignores all four factors, whereas Blaze3D's sets the GL blend function.
     */
    public static void blendFuncSeparate(Object srcColor, Object dstColor, Object srcAlpha, Object dstAlpha) {
    }

    /**
     * Does nothing here, whereas Blaze3D's sets source alpha, one minus source alpha, one and zero
     * as the blend factors.
     */
    public static void defaultBlendFunc() {
    }

    public static void colorMask(boolean red, boolean green, boolean blue, boolean alpha) {
        COLOR_MASK[0] = red;
        COLOR_MASK[1] = green;
        COLOR_MASK[2] = blue;
        COLOR_MASK[3] = alpha;
    }

    public static boolean[] getColorMask() {
        return COLOR_MASK.clone();
    }

    /**
     * Only records the rectangle; Blaze3D's also sets the GL viewport.
     */
    public static void viewport(int x, int y, int width, int height) {
        VIEWPORT[0] = x;
        VIEWPORT[1] = y;
        VIEWPORT[2] = width;
        VIEWPORT[3] = height;
    }

    public static void enableScissor(int x, int y, int width, int height) {
        scissor = new int[] {x, y, width, height};
    }

    public static void disableScissor() {
        scissor = null;
    }

    /** The scissor rectangle {x, y, width, height}, or null while the test is off. */
    @Nullable
    public static int[] getScissor() {
        return scissor == null ? null : scissor.clone();
    }

    public static void setShaderFogStart(float start) {
        fogStart = start;
    }

    public static float getShaderFogStart() {
        return fogStart;
    }

    public static void setShaderFogEnd(float end) {
        fogEnd = end;
    }

    public static float getShaderFogEnd() {
        return fogEnd;
    }

    public static void setShaderFogColor(float red, float green, float blue, float alpha) {
        FOG_COLOR[0] = red;
        FOG_COLOR[1] = green;
        FOG_COLOR[2] = blue;
        FOG_COLOR[3] = alpha;
    }

    public static float[] getShaderFogColor() {
        return FOG_COLOR;
    }

    public static void setShaderFogShape(FogShape shape) {
        fogShape = shape;
    }

    public static FogShape getShaderFogShape() {
        return fogShape;
    }

    /**
     * Never throws here, whereas Blaze3D's throws when called off the render thread.
     */
    public static void assertOnRenderThread() {
    }

    public static VertexSorting getVertexSorting() {
        return vertexSorting;
    }

    public static void activeTexture(int texture) {
        GlStateManager._activeTexture(texture);
    }

    /**
     * Binds nothing, whereas Blaze3D's binds the texture to the active unit.
     */
    public static void bindTexture(int texture) {
    }

    /**
     * Always gives 0, because nothing here sets a shader texture; Blaze3D's gives the texture last
     * set for the slot.
     */
    public static int getShaderTexture(int slot) {
        return SHADER_TEXTURES[slot];
    }
}
