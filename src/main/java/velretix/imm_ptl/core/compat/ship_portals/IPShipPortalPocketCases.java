/*
 * Keeps portals consistent with Create: Pocket Sized cases. Packing a ship or turning it into a
 * held build shatters the portals it carries, with a reason. `refusesPortalAt` blocks lighting a
 * portal on a held build. Unpacking works in two steps that share the static `droppedPortal` flag:
 * `onUnpackedPortal` sets it for each portal that drops out of a case, and the next
 * `afterUnpacking` clears it and then removes the placeholder blocks in that ship's plot. Because
 * the flag is a single boolean that is not tied to any ship, a drop from any case enables the next
 * scan.
 */
package velretix.imm_ptl.core.compat.ship_portals;

import com.mojang.logging.LogUtils;

import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;

import org.slf4j.Logger;

import velretix.imm_ptl.core.compat.sable_integration.IPPymCompat;
import velretix.imm_ptl.core.portal.Portal;
import velretix.imm_ptl.core.portal.PortalPlaceholderBlock;

/**
 * Portals against Create: Pocket Sized cases: carried portals are shattered
 * when their ship is packed or becomes a held build, no portal is lit on a
 * held build, and portal blocks left on a ship by its case are cleared after
 * unpacking.
 */
public final class IPShipPortalPocketCases {
    private static final Logger LOGGER = LogUtils.getLogger();
    
    // Set when a portal was dropped from a case, cleared by the next unpack.
    private static boolean droppedPortal;
    
    /** The reason given when a portal's ship is a held build. */
    public static final String HELD_BUILD = "its ship is a Create: Pocket Sized hat or hat stand build";

    private IPShipPortalPocketCases() {
    }
    
    public static void onPacking(ServerSubLevel ship) {
        // The reason string is passed along with each shattered portal.
        IPShipPortalAnchors.shatterCarriedPortals(ship.getUniqueId(),
            "its ship is being packed into a Create: Pocket Sized case");
    }
    
    public static void onBecomingHeldBuild(ServerSubLevel ship) {
        IPShipPortalAnchors.shatterCarriedPortals(ship.getUniqueId(), HELD_BUILD);
    }
    
    /**
     * Whether no portal may be lit at the position because the ship owning
     * it is a held build.
     */
    public static boolean refusesPortalAt(ServerLevel level, BlockPos pos) {
        // Without Pocket Sized loaded there are no held builds, so nothing is refused.
        if (!IPPymCompat.isLoaded()) {
            return false;
        }
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        // A position outside the container's bounds is not in any ship's plot.
        if (container == null || !container.inBounds(pos)) {
            return false;
        }
        // Plots are looked up by chunk, so any position in a ship's plot chunk finds that ship.
        LevelPlot plot = container.getPlot(new ChunkPos(pos));
        SubLevel ship = plot == null ? null : plot.getSubLevel();
        if (ship != null && IPPymCompat.isHeldBuild(ship)) {
            LOGGER.info("[IPShipPortal] no portal lit at {} on ship {}: {}",
                pos.toShortString(), ship.getUniqueId(), HELD_BUILD);
            return true;
        }
        return false;
    }
    
    public static void onUnpackedPortal(Portal portal) {
        IPShipPortalAnchors.dropFromCase(portal);
        droppedPortal = true;
    }
    
    /**
     * After a portal was dropped from a case, removes the portal placeholder
     * blocks left in the unpacked ship's plot.
     */
    public static void afterUnpacking(ServerLevel level, ServerSubLevel ship) {
        if (!droppedPortal) {
            return;
        }
        // The flag is cleared before the scan, so a second call does nothing until another portal
        // is dropped.
        droppedPortal = false;
        BoundingBox3ic box = ship.getPlot().getBoundingBox();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        int cleared = 0;
        // Bounds are inclusive on both ends, and the scan reads every block in the plot's bounding
        // box.
        for (int x = box.minX(); x <= box.maxX(); x++) {
            for (int y = box.minY(); y <= box.maxY(); y++) {
                for (int z = box.minZ(); z <= box.maxZ(); z++) {
                    if (level.getBlockState(pos.set(x, y, z)).is(PortalPlaceholderBlock.instance)) {
                        // Flag 3 means notify neighbours and send the change to clients.
                        level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
                        cleared++;
                    }
                }
            }
        }
        // Logs even when no blocks were cleared.
        LOGGER.info("[IPShipPortal] cleared {} portal blocks left on ship {} by its case",
            cleared, ship.getUniqueId());
    }
}
