/*
 * The links of a portal to the other members of its cluster: the flipped portal (the same place,
 * facing away), the reverse portal (at the destination, leading back) and the parallel portal (the
 * reverse's flipped twin). The ids are saved with the portal; the references are found again by id
 * while the portal ticks, once the partner is loaded, and ship-mounted portals are told when all
 * three are.
 */
package velretix.imm_ptl.core.portal;

import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

import velretix.imm_ptl.core.compat.ship_portals.IPShipPortals;

public class PortalExtension {
    @Nullable
    public Portal flippedPortal;
    @Nullable
    public Portal reversePortal;
    @Nullable
    public Portal parallelPortal;
    @Nullable
    public UUID flippedPortalId;
    @Nullable
    public UUID reversePortalId;
    @Nullable
    public UUID parallelPortalId;
    public boolean bindCluster;

    public static PortalExtension get(Portal portal) {
        return portal.extension;
    }

    /**
     * Visits the portal, then each loaded partner.
     */
    public static void forClusterPortals(Portal portal, Consumer<Portal> action) {
        PortalExtension extension = get(portal);
        action.accept(portal);
        for (Portal partner : new Portal[]{extension.flippedPortal, extension.reversePortal, extension.parallelPortal}) {
            if (partner != null && partner != portal) {
                action.accept(partner);
            }
        }
    }

    /**
     * Finds the partners saved by id that are loaded now and drops those that were removed.
     */
    void resolvePartners(Portal portal) {
        boolean wasLinked = isLinked();
        flippedPortal = resolve(flippedPortal, flippedPortalId, portal.level());
        Level dest = portal.getDestinationWorld();
        reversePortal = resolve(reversePortal, reversePortalId, dest);
        parallelPortal = resolve(parallelPortal, parallelPortalId, dest);
        if (!wasLinked && isLinked()) {
            IPShipPortals.rectifyWhenLinked(portal);
        }
    }

    /**
     * Whether all three partners are known and loaded.
     */
    private boolean isLinked() {
        return flippedPortal != null && reversePortal != null && parallelPortal != null;
    }

    @Nullable
    private static Portal resolve(@Nullable Portal known, @Nullable UUID id, @Nullable Level level) {
        if (known != null && !known.isRemoved()) {
            return known;
        }
        if (id == null || level == null) {
            return null;
        }
        Entity entity = level.getEntity(id);
        return entity instanceof Portal portal && !portal.isRemoved() ? portal : null;
    }

    /**
     * Puts each loaded partner where the portal's geometry says it belongs.
     */
    void rectifyClusterPortals(Portal portal, boolean sync) {
        if (flippedPortal != null) {
            flippedPortal.setPortalState(portal.getPortalState());
            flippedPortal.setOrientation(portal.getAxisW().scale(-1), portal.getAxisH());
            finish(flippedPortal, sync);
        }
        if (reversePortal != null) {
            placeReverse(portal, reversePortal, -1);
            finish(reversePortal, sync);
        }
        if (parallelPortal != null) {
            placeReverse(portal, parallelPortal, 1);
            finish(parallelPortal, sync);
        }
    }

    /**
     * Puts the target at the portal's destination, leading back to its origin; sign -1 makes it
     * face the way the portal's content leaves (reverse), 1 the other way (parallel).
     */
    private static void placeReverse(Portal portal, Portal target, int sign) {
        target.setPos(portal.getDestPos());
        target.setDestDim(portal.level().dimension());
        target.setDestination(portal.getOriginPos());
        target.setSize(portal.getWidth() * portal.getScale(), portal.getHeight() * portal.getScale());
        Vec3 turnedW = portal.transformLocalVecNonScale(portal.getAxisW());
        target.setOrientation(turnedW.scale(sign), portal.transformLocalVecNonScale(portal.getAxisH()));
        target.setRotation(portal.getRotation() == null ? null : portal.getRotation().getConjugated());
        target.setScaling(1.0 / portal.getScale());
    }

    private static void finish(Portal partner, boolean sync) {
        if (sync) {
            partner.reloadAndSyncToClient();
        } else {
            partner.reloadPortal();
        }
    }

    void readFromTag(CompoundTag tag) {
        flippedPortalId = tag.hasUUID("flippedPortalId") ? tag.getUUID("flippedPortalId") : null;
        reversePortalId = tag.hasUUID("reversePortalId") ? tag.getUUID("reversePortalId") : null;
        parallelPortalId = tag.hasUUID("parallelPortalId") ? tag.getUUID("parallelPortalId") : null;
        bindCluster = tag.getBoolean("bindCluster");
    }

    void writeToTag(CompoundTag tag) {
        if (flippedPortalId != null) {
            tag.putUUID("flippedPortalId", flippedPortalId);
        }
        if (reversePortalId != null) {
            tag.putUUID("reversePortalId", reversePortalId);
        }
        if (parallelPortalId != null) {
            tag.putUUID("parallelPortalId", parallelPortalId);
        }
        tag.putBoolean("bindCluster", bindCluster);
    }
}
