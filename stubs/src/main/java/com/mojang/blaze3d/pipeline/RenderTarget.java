// Stand-in for Blaze3D's RenderTarget: a framebuffer's size and whether it has a stencil buffer
// (NeoForge's addition); nothing is allocated or drawn.
package com.mojang.blaze3d.pipeline;

public class RenderTarget {
    public int width;
    public int height;
    private boolean stencilEnabled;

    public RenderTarget(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** Remakes the buffers at the new size. */
    public void resize(int width, int height) {
        this.width = width;
        this.height = height;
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
