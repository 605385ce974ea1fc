/*
 * Plain stand-in for the portal renderer's portal views drawn into GUI frame buffers (see README):
 * nothing is drawn, so _init has nothing to set up.
 */
package velretix.imm_ptl.core.render;

public final class GuiPortalRendering {
    private GuiPortalRendering() {
    }

    public static void _init() {
    }
}
