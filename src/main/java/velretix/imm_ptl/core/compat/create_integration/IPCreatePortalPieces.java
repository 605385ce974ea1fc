/*
 * registers Create's portal piece kinds on both sides through init, and on the client also the
 * shaft, pipe, track and belt scanners through initClient.
 */
package velretix.imm_ptl.core.compat.create_integration;

import velretix.imm_ptl.core.compat.portal_pieces.IPPortalPieceWalk;

// registers Create's portal piece kinds and scanners
public final class IPCreatePortalPieces {

    private IPCreatePortalPieces() {
    }

    // common side: registers the piece kinds
    public static void init() {
        IPCreatePortalEnds.init();
    }

    // client side: registers the piece scanners
    public static void initClient() {
        IPPortalPieceWalk.register(IPCreatePortalShaftHalves.ShaftScan::new);
        IPPortalPieceWalk.register(IPCreatePortalPipeStubs.PipeScan::new);
        IPPortalPieceWalk.register(IPCreatePortalTrackStubs.SCANNER);
        IPPortalPieceWalk.register(IPCreatePortalBeltLook.SCANNER);
    }
}
