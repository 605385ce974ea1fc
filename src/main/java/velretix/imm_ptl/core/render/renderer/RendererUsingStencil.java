/*
 * Plain stand-in for the portal renderer that masks each portal view with the stencil buffer. The
 * per-frame pass sequence it shares with the other renderers is in PortalRenderer; it draws nothing.
 */
package velretix.imm_ptl.core.render.renderer;

import net.minecraft.client.Minecraft;

import velretix.imm_ptl.core.compat.IPPortingLibCompat;

public class RendererUsingStencil extends PortalRenderer {
    /** The views are masked in the main framebuffer's stencil buffer, which it is given here. */
    public RendererUsingStencil() {
        IPPortingLibCompat.setIsStencilEnabled(Minecraft.getInstance().getMainRenderTarget(), true);
    }

    /** Cleans the stencil before a feed is drawn; there is no stencil buffer to clean here. */
    public static void resetStencilForFrame() {
    }
}
