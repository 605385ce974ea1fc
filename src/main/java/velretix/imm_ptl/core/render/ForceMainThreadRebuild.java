/*
 * Plain stand-in for the portal renderer's forcing of section rebuilds onto the main thread (see
 * README): nothing is drawn, so init has nothing to set up.
 */
package velretix.imm_ptl.core.render;

public final class ForceMainThreadRebuild {
    private ForceMainThreadRebuild() {
    }

    public static void init() {
    }
}
