/*
 * Plain stand-in for the portal renderer's per-portal render bookkeeping (which portals were seen
 * and occluded) (see README): nothing is drawn, so init has no state to set up.
 */
package velretix.imm_ptl.core.portal;

public final class PortalRenderInfo {
    private PortalRenderInfo() {
    }

    public static void init() {
    }
}
