/*
 * Sends portal teleport and ship-move events on to the walker pilot, physics staff and handle
 * integrations. Walker pilot calls always run (on the client only while it is active); the others
 * run only when ACTIVE. For a ship move, carried players are scaled, then each is teleported and
 * told it was carried, and only after that do the ship-level handlers run.
 */
package velretix.imm_ptl.core.compat.sable_integration;

import java.util.List;
import java.util.UUID;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.neoforged.fml.ModList;

import velretix.imm_ptl.core.portal.Portal;

// Dispatches portal events to the physics integrations; the Simulated/Sable
// ones run only when both mods are loaded
public final class IPPhysicsStaffHooks {

    /**
     * Evaluated once when the class loads.
     */
    private static final boolean ACTIVE = ModList.get().isLoaded("simulated")
        && ModList.get().isLoaded("sable");

    private IPPhysicsStaffHooks() {
    }

    public static void clearState() {
        // Walker pilot state is reset regardless of loaded mods
        IPWalkerPilot.reset();
        if (ACTIVE) {
            IPPhysicsStaffPortals.reset();
            IPHandlePortals.reset();
        }
    }

    public static void onServerPlayerTeleported(ServerPlayer player, ResourceKey<Level> from, Portal portal) {
        IPWalkerPilot.onPlayerTeleported(player, from, portal);
        if (ACTIVE) {
            IPPhysicsStaffPortals.onPlayerTeleported(player, from, portal);
            IPHandlePortals.onPlayerTeleported(player, from, portal);
        }
    }

    public static void onClientPlayerTeleported(Portal portal) {
        if (IPWalkerPilot.isActive()) {
            IPWalkerPilotClient.onPlayerTeleported(portal);
        }
        if (ACTIVE) {
            IPPhysicsStaffPortalsClient.onPlayerTeleported(portal);
            IPHandlePortalsClient.onPlayerTeleported(portal);
        }
    }

    public static void onShipMoved(
        ServerLevel src, ServerLevel dst, UUID ship, Portal portal, IPSableBridge.Moved moved
    ) {
        // Players carried by the ship go through the portal with it
        List<ServerPlayer> carried =
            IPShipRiderCarry.takeCarriedPlayers();
        // Apply the portal's scale to the carried players first
        double factor = IPShipRiderCarry.scaleFactor(portal);
        // All carried players are scaled before any teleport handler runs.
        for (ServerPlayer player : carried) {
            IPShipRiderCarry.scaleThrough(player, factor);
        }
        for (ServerPlayer player : carried) {
            // A carried player goes through the same path as an ordinary teleport, leaving from
            // the source level's dimension.
            onServerPlayerTeleported(player, src.dimension(), portal);
            IPWalkerPilot.tellCarried(player, portal);
            if (ACTIVE) {
                IPPhysicsStaffPortals.tellCarried(player, portal);
            }
        }
        // The ship-level handlers run only after every carried player has been handled.
        IPWalkerPilot.onShipMoved(src, dst, ship, portal, moved);
        if (ACTIVE) {
            IPPhysicsStaffPortals.onShipMoved(src, dst, ship, portal, moved);
            IPHandlePortals.onShipMoved(src, dst, ship, portal, moved);
        }
    }
}
