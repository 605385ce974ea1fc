/*
 * Client side of IPShipPortalDriver: finds a carrier ship in the client world of a dimension and
 * hands its pose to IPShipPortalDriver.clientPose. Kept apart so the driver names no client world
 * class itself.
 */
package velretix.imm_ptl.core.compat.ship_portals;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.UUID;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

import velretix.imm_ptl.core.ClientWorldLoader;

public final class IPShipPortalsClientAccess {
    private IPShipPortalsClientAccess() {
    }

    /**
     * The pose of the carrier in that dimension's client world (see
     * IPShipPortalDriver.clientPose for which pose), or null when the world is not loaded, has no
     * ship container, or does not hold the carrier or holds it removed: the driver then keeps the
     * side where it was.
     */
    @Nullable
    static Pose3dc carrierPose(ResourceKey<Level> dimension, UUID carrier, boolean ticking) {
        ClientLevel world = ClientWorldLoader.getOptionalWorld(dimension);
        SubLevelContainer container = world == null ? null : SubLevelContainer.getContainer(world);
        SubLevel ship = container == null ? null : container.getSubLevel(carrier);
        return ship == null || ship.isRemoved() ? null : IPShipPortalDriver.clientPose(ship, ticking);
    }
}
