/*
 * Portal collision on the client. Entities in the client worlds get their colliding portals from
 * the common entity tick (MixinEntity), as on the server, and the worlds the player is not in
 * tick through ClientWorldLoader, so the client has nothing more to set up.
 */
package velretix.imm_ptl.core.collision;

public final class CollisionHelper {
    private CollisionHelper() {
    }

    public static void initClient() {
    }
}
