/*
 * Stencil buffers on render targets, through the loader's stencil support.
 */
package velretix.imm_ptl.core.compat;

import com.mojang.blaze3d.pipeline.RenderTarget;

public final class IPPortingLibCompat {
    private IPPortingLibCompat() {
    }

    public static boolean getIsStencilEnabled(RenderTarget target) {
        return target.isStencilEnabled();
    }

    /** Gives the target a depth-stencil attachment when enabled; a stencil once given stays. */
    public static void setIsStencilEnabled(RenderTarget target, boolean enabled) {
        if (enabled) {
            target.enableStencil();
        }
    }
}
