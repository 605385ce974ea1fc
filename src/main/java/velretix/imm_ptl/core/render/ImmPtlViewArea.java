/*
 * Plain stand-in for the portal renderer's section storage of each client world's view area (see
 * README): nothing is drawn, so init has nothing to set up.
 */
package velretix.imm_ptl.core.render;

public final class ImmPtlViewArea {
    private ImmPtlViewArea() {
    }

    public static void init() {
    }
}
