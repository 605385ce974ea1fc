/*
 * Moves the client's copies of animated portals: the client does not tick a portal's animation
 * with the portal (Portal.tick animates on the server only), so after each client tick every
 * portal in the client worlds advances here, between the states the server sends.
 */
package velretix.imm_ptl.core.portal.animation;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.common.NeoForge;

import velretix.imm_ptl.core.ClientWorldLoader;
import velretix.imm_ptl.core.IPGlobal;
import velretix.imm_ptl.core.portal.Portal;

public final class ClientPortalAnimationManagement {
    private ClientPortalAnimationManagement() {
    }

    public static void init() {
        NeoForge.EVENT_BUS.addListener(IPGlobal.PostClientTickEvent.class, e -> tick());
    }

    private static void tick() {
        for (ClientLevel world : java.util.List.copyOf(ClientWorldLoader.getClientWorlds())) {
            for (Entity entity : world.getAllEntities()) {
                if (entity instanceof Portal portal && !portal.isRemoved()) {
                    portal.animation.tick(portal);
                }
            }
        }
    }
}
