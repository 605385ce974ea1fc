// Stand-in for Blaze3D's RenderTarget: a framebuffer's size, ids and whether it has a stencil
// buffer (NeoForge's addition); nothing is allocated on a GPU or drawn.
package com.mojang.blaze3d.pipeline;

public class RenderTarget {
    private static int nextId = 1;

    public int width;
    public int height;
    public int viewWidth;
    public int viewHeight;
    public final boolean useDepth;
    public int frameBufferId;
    protected int colorTextureId;
    protected int depthBufferId;
    private boolean stencilEnabled;

    public RenderTarget(int width, int height) {
        this(true);
        resize(width, height);
    }

    protected RenderTarget(boolean useDepth) {
        this.useDepth = useDepth;
    }

    /** Remakes the buffers at the new size. */
    public void resize(int width, int height) {
        createBuffers(width, height, false);
    }

    public void resize(int width, int height, boolean clearError) {
        createBuffers(width, height, clearError);
    }

    public void createBuffers(int width, int height, boolean clearError) {
        this.width = width;
        this.height = height;
        this.viewWidth = width;
        this.viewHeight = height;
        frameBufferId = nextId++;
        colorTextureId = nextId++;
        depthBufferId = useDepth ? nextId++ : -1;
    }

    public int getColorTextureId() {
        return colorTextureId;
    }

    public int getDepthTextureId() {
        return depthBufferId;
    }

    public void bindWrite(boolean setViewport) {
    }

    /** NeoForge's addition: remakes the buffers with a depth-stencil attachment. */
    public void enableStencil() {
        stencilEnabled = true;
        resize(width, height);
    }

    public boolean isStencilEnabled() {
        return stencilEnabled;
    }
}
