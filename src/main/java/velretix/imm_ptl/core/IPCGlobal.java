/*
 * Client globals of the portal renderer: the renderer in use and the two the client sets up.
 */
package velretix.imm_ptl.core;

import velretix.imm_ptl.core.render.renderer.PortalRenderer;
import velretix.imm_ptl.core.render.renderer.RendererUsingFrameBuffer;
import velretix.imm_ptl.core.render.renderer.RendererUsingStencil;

public class IPCGlobal {
    public static RendererUsingStencil rendererUsingStencil = new RendererUsingStencil();
    public static RendererUsingFrameBuffer rendererUsingFrameBuffer = new RendererUsingFrameBuffer();
    /** The active portal renderer; it starts as the stencil one. */
    public static PortalRenderer renderer = rendererUsingStencil;
}
