/*
 * Server side of the portal wand when sides are drawn on ships. `mapToWorld` runs before any
 * portal entity exists. It resolves every side whose bottom-left corner is in plot space to its
 * live ship, refuses if the feature is off or the ship is gone, and then rewrites those sides'
 * corners in place from plot space to world space. It returns one `DrawnSide` per such side,
 * holding the ship's UUID and the pose that was used. Once the four-portal cluster has been
 * created, `mount` rebuilds each portal's cluster links and mounts each drawn side on its ship.
 */
package velretix.imm_ptl.core.compat.ship_portals;

import com.mojang.logging.LogUtils;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

import velretix.imm_ptl.core.McHelper;
import velretix.imm_ptl.core.compat.sable_integration.IPSableCompatHelper;
import velretix.imm_ptl.core.portal.Portal;
import velretix.imm_ptl.core.portal.PortalExtension;
import velretix.imm_ptl.core.portal.PortalManipulation;
import velretix.imm_ptl.peripheral.wand.ProtoPortal;
import velretix.imm_ptl.peripheral.wand.ProtoPortalSide;

/**
 * Portal wand on a ship: the corners of a side drawn on a ship are mapped
 * to world space through the ship's pose at draw time, and that side of the
 * portal is then mounted on the ship it was drawn on
 * ([IPShipPortalAnchors#mountEnd]), after the cluster records are recomputed.
 */
public final class IPShipPortalWand {
    private static final Logger LOGGER = LogUtils.getLogger();

    private IPShipPortalWand() {
    }
    
    /**
     * Why a drawn portal cannot be made. Thrown before the world is touched.
     */
    public static final class Refusal extends Exception {
        Refusal(String message) {
            super(message);
        }
    }

    /** One side drawn on a ship, pending being mounted on its portal end. */
    public static final class DrawnSide {
        /**
         * Selects both the proto side (second or first) and the portal it is mounted on (`reverse`
         * or `portal`).
         */
        private final boolean secondSide;

        private final UUID ship;
        /**
         * The pose that mapped this side's corners, reused in `mount` to map world positions back
         * to plot space.
         */
        private final Pose3d pose;

        private DrawnSide(boolean secondSide, UUID ship, Pose3d pose) {
            this.secondSide = secondSide;
            this.ship = ship;
            this.pose = pose;
        }
    }

    /**
     * Maps the corners of every side drawn on a ship to world space through
     * that ship's pose, and returns those sides. Nothing here creates an
     * entity, so every refusal leaves the world exactly as it was found.
     */
    public static List<DrawnSide> mapToWorld(ProtoPortal proto) throws Refusal {
        List<DrawnSide> drawn = new java.util.ArrayList<>();
        // Both sides are resolved before any corner is rewritten, so a refusal from `drawnSide`
        // leaves the proto untouched as well.
        for (DrawnSide side : new DrawnSide[]{drawnSide(proto.firstSide, false), drawnSide(proto.secondSide, true)}) {
            if (side != null) {
                drawn.add(side);
            }
        }

        // The option only matters when at least one side lies on a ship; portals drawn entirely
        // off ships pass through.
        if (!drawn.isEmpty() && !IPShipPortals.isEnabled()) {
            throw new Refusal("Portals on ships are switched off (the shipPortalMode option)");
        }

        for (DrawnSide each : drawn) {
            ProtoPortalSide side = each.secondSide ? proto.secondSide : proto.firstSide;
            // `leftBottom` is always present here, because `drawnSide` already read it; the other
            // two corners are optional.
            side.leftBottom = each.pose.transformPosition(side.leftBottom);
            if (side.rightBottom != null) {
                side.rightBottom = each.pose.transformPosition(side.rightBottom);
            }
            if (side.leftTop != null) {
                side.leftTop = each.pose.transformPosition(side.leftTop);
            }
        }

        return drawn;
    }
    
    /**
     * The ship and pose a side was drawn on, or nothing when the side is
     * absent or not in plot space.
     */
    private static @Nullable DrawnSide drawnSide(@Nullable ProtoPortalSide side, boolean secondSide) throws Refusal {
        // Only `leftBottom` decides whether a side is on a ship; `IPShipPortalWandClient.whyNot`
        // is where the other corners are checked against its frame.
        if (side == null || !inPlot(side.leftBottom)) {
            return null;
        }

        ServerLevel level = McHelper.getServerWorld(side.dimension);
        SubLevel ship = Sable.HELPER.getContaining(level, side.leftBottom);
        if (ship == null || ship.isRemoved()) {
            throw new Refusal("The ship this portal was drawn on is gone");
        }

        return new DrawnSide(secondSide, ship.getUniqueId(), new Pose3d(ship.logicalPose()));
    }

    private static boolean inPlot(Vec3 pos) {
        return IPSableCompatHelper.isPlotSpacePosition(pos.x, pos.z);
    }

    /**
     * Recomputes the cluster records of the four portals, then mounts each
     * drawn side on its ship.
     */
    public static void mount(List<DrawnSide> drawn, Portal portal, Portal flipped, Portal reverse, Portal parallel) {
        // Each portal's flipped, reverse and parallel links are found again, and the stored IDs
        // are set to match, with null where no link is found.
        for (Portal p : java.util.List.of(portal, flipped, reverse, parallel)) {
            PortalExtension ext = PortalExtension.get(p);
            ext.flippedPortal = PortalManipulation.findFlippedPortal(p);
            ext.reversePortal = PortalManipulation.findReversePortal(p);
            ext.parallelPortal = PortalManipulation.findParallelPortal(p);
            ext.flippedPortalId = ext.flippedPortal == null ? null : ext.flippedPortal.getUUID();
            ext.reversePortalId = ext.reversePortal == null ? null : ext.reversePortal.getUUID();
            ext.parallelPortalId = ext.parallelPortal == null ? null : ext.parallelPortal.getUUID();
            // An incomplete cluster is only logged; mounting still goes ahead.
            if (ext.flippedPortal == null || ext.reversePortal == null || ext.parallelPortal == null) {
                LOGGER.warn("[IPShipPortal] wand portal {} is missing part of its cluster", p);
            }
        }

        for (DrawnSide side : drawn) {
            // The first side is mounted on `portal`, the second on `reverse`. World positions are
            // mapped back into plot space with the pose from draw time.
            IPShipPortalAnchors.mountEnd(side.secondSide ? reverse : portal, side.ship,
                    world -> IPShipPortalAnchors.toPlot(world, side.pose));
            LOGGER.info("[IPShipPortal] wand portal's {} side drawn on ship {}",
                side.secondSide ? "second" : "first", side.ship);
        }
    }
}
