/*
 * Plain stand-in for the portal renderer's cloud buffers kept per portal view (see README):
 * nothing is drawn, so init has no buffers to set up.
 */
package velretix.imm_ptl.core.render.context_management;

public final class CloudContext {
    private CloudContext() {
    }

    public static void init() {
    }
}
