// Stand-in for Blaze3D's RenderTarget: a frame buffer's size, ids and stencil flag (NeoForge's
// stencil extension); it allocates nothing on a GPU.
package com.mojang.blaze3d.pipeline;

public abstract class RenderTarget {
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

    protected RenderTarget(boolean useDepth) {
        this.useDepth = useDepth;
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

    public boolean isStencilEnabled() {
        return stencilEnabled;
    }

    /** Gives the target a depth-stencil attachment; its buffers are made again. */
    public void enableStencil() {
        if (!stencilEnabled) {
            stencilEnabled = true;
            createBuffers(width, height, false);
        }
    }
}
