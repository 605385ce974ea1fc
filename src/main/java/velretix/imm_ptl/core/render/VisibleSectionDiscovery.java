/*
 * Plain stand-in for the portal renderer's search of the sections visible in a portal view (see
 * README): nothing is drawn, so init has nothing to set up.
 */
package velretix.imm_ptl.core.render;

public final class VisibleSectionDiscovery {
    private VisibleSectionDiscovery() {
    }

    public static void init() {
    }
}
