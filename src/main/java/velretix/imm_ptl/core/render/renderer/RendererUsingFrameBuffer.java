/*
 * Plain stand-in for the portal renderer that draws each portal view into its own frame buffer. The
 * per-frame pass sequence it shares with the other renderers is in PortalRenderer; it draws nothing.
 */
package velretix.imm_ptl.core.render.renderer;

public class RendererUsingFrameBuffer extends PortalRenderer {
}
