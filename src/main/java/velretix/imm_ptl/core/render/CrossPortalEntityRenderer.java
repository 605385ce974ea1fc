/*
 * Plain stand-in for the portal renderer's drawing of entities that straddle portals (see README):
 * it keeps the flag others read and set, and draws nothing. While isRenderingEntityNormally is
 * true, entities are drawn as usual, with no cross-portal handling.
 */
package velretix.imm_ptl.core.render;

public final class CrossPortalEntityRenderer {
    public static boolean isRenderingEntityNormally = false;

    private CrossPortalEntityRenderer() {
    }

    public static void init() {
    }
}
