/*
 * Makes sure a finalized ship gets drawn: when the client has handled a ship's finalize packet, a
 * check is due a short while later; if the ship whose plot holds the packet's plot coordinate has
 * no render data by then, it is built.
 */
package velretix.imm_ptl.core.compat.sable_integration;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import com.mojang.logging.LogUtils;

import de.nick1st.imm_ptl.events.ClientCleanupEvent;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;

import org.slf4j.Logger;

import velretix.imm_ptl.core.ClientWorldLoader;
import velretix.imm_ptl.core.IPGlobal;

/**
 * Checks queued by onFinalized wait in one list, stamped with a due tick on this class's own
 * counter. The counter advances once per post-client-tick event once init has registered the
 * listeners. Each due check is dropped and its ship is looked up in the client world of its
 * dimension. A client cleanup event empties the list.
 */
public final class IPShipRenderWatchdog {
    private static final Logger LOGGER = LogUtils.getLogger();
    /** Client ticks between the finalize and the check. */
    private static final int CHECK_DELAY_TICKS = 20;

    private record Check(ResourceKey<Level> dimension, int plotX, int plotZ, long dueTick) {
    }

    private static final List<Check> CHECKS = new ArrayList<>();
    /**
     * Counts client ticks seen since init, starting at 0; cleanup clears the checks but leaves
     * this count as it is.
     */
    private static long tick;

    private IPShipRenderWatchdog() {
    }

    public static void init() {
        NeoForge.EVENT_BUS.addListener(IPGlobal.PostClientTickEvent.class, e -> tick());
        NeoForge.EVENT_BUS.addListener(ClientCleanupEvent.class, e -> CHECKS.clear());
    }

    public static void onFinalized(Level level, long plotCoordinate) {
        // plotCoordinate is a packed chunk position, unpacked to chunk x and z. Queued at tick
        // 100, the check is due at 120.
        CHECKS.add(new Check(level.dimension(), ChunkPos.getX(plotCoordinate), ChunkPos.getZ(plotCoordinate),
            tick + CHECK_DELAY_TICKS));
    }

    private static void tick() {
        // The count goes up before the scan, so a check due at 120 runs on the tick that brings
        // the count to 120.
        tick++;
        for (Iterator<Check> it = CHECKS.iterator(); it.hasNext(); ) {
            Check check = it.next();
            if (check.dueTick() <= tick) {
                // Removed before the lookup, so each check runs once whether or not its ship is
                // found.
                it.remove();
                ClientSubLevel ship = find(check);
                if (ship != null && ship.getRenderData() == null) {
                    LOGGER.warn("[IPShipRender] ship {} had no render data after it was finalized; building it", ship.getUniqueId());
                    ship.updateRenderData();
                }
            }
        }
    }

    private static ClientSubLevel find(Check check) {
        ClientLevel level = ClientWorldLoader.getOptionalWorld(check.dimension());
        SubLevel ship = level == null ? null
            : Sable.HELPER.getContaining(level, new BlockPos(check.plotX() << 4, 0, check.plotZ() << 4));
        // No loaded world, no containing ship, a sub-level that is not a ClientSubLevel, or a
        // removed ship each give null, and the check then ends with nothing built.
        return ship instanceof ClientSubLevel client && !ship.isRemoved() ? client : null;
    }
}
