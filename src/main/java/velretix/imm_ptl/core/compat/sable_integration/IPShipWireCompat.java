/*
 * Reads the wire mod's saved connection list for one level, keeps the connections with at least
 * one end in a ship's plot, and lays them again after the ship's blocks have moved. The caller
 * takes a capture while the ship still sits in its old plot, then passes the returned Captured and
 * the block shift to restore once the ship has its final plot. Both calls share reflective handles
 * that are resolved lazily by the first capture. Restore only has wires to lay after a capture
 * that resolved them. No failure is thrown to the caller; the first one is logged and the move
 * goes on.
 */
package velretix.imm_ptl.core.compat.sable_integration;

import com.mojang.logging.LogUtils;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;
import dev.ryanhcode.sable.sublevel.plot.ServerLevelPlot;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.neoforged.fml.ModList;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

/**
 * Carries Drive By Wire's wires along with a moved ship: {@link #capture} reads
 * the wires touching one ship's plot out of Drive By Wire's network record, and
 * {@link #restore} re-lays them at the ship's final plot. A wire with an end on a
 * block outside the ship survives only when the ship is restored in the level it
 * was captured from, where that end still is; otherwise it is dropped. The wire
 * network is found by reflection, so the mod stays an optional dependency.
 */
public final class IPShipWireCompat {
    private static final Logger LOGGER = LogUtils.getLogger();
    
    /**
     * Checked against the mod list before any reflection, so the class lookup never runs when the
     * mod is absent.
     */
    private static final String MOD_ID = "drivebywire";
    private static final String MANAGER_CLASS = "edn.stratodonut.drivebywire.wire.WireNetworkManager";
    
    /**
     * Written after the three handles, so a thread that reads it as true through the volatile read
     * also sees the handles it guards.
     */
    private static volatile boolean resolved;
    @Nullable
    private static Method getManager;
    @Nullable
    private static Method saveNetwork;
    @Nullable
    private static Method createConnection;
    private static volatile boolean warned;
    
    private IPShipWireCompat() {}
    
    /**
     * One wire touching the ship; each end is flagged by whether the ship's plot owns
     * its block — a ship end follows the shift, a ground end stays put.
     */
    private record Wire(BlockPos source, boolean sourceOnShip, BlockPos sink, boolean sinkOnShip,
                        Direction face, String channel) {}
    
    /**
     * The wires of the ship the plot held, with the level they were read from.
     */
    public static final class Captured {
        /**
         * Shared empty result with no level; restore returns at its empty check before it would
         * read the missing level.
         */
        static final Captured NONE = new Captured(null, List.of());
        
        @Nullable
        private final ServerLevel from;
        /**
         * Holds only wires with at least one end on the ship, in the order the network record
         * listed them.
         */
        private final List<Wire> wires;
        
        private Captured(@Nullable final ServerLevel from, final List<Wire> wires) {
            this.from = from;
            this.wires = wires;
        }
    }
    
    /**
     * Reads the wires the ship's blocks join out of Drive By Wire's network record.
     */
    public static Captured capture(final ServerLevel level, final ServerSubLevel sub) {
        // Short-circuit order means resolve runs only when the mod is loaded; either failing
        // yields no wires.
        if (!ModList.get().isLoaded(MOD_ID) || !resolve()) {
            return Captured.NONE;
        }
        try {
            // The whole network is serialised through the manager's save into a fresh tag, and the
            // returned value is read as a compound holding a Connections list.
            CompoundTag saved = (CompoundTag) saveNetwork.invoke(
                getManager.invoke(null, level), new CompoundTag()
            );
            ServerLevelPlot plot = sub.getPlot();
            List<Wire> wires = new ArrayList<>();
            // Type id 10 is the NBT compound type, so only compound entries are read; a list
            // stored with another element type reads as empty.
            for (Tag entry : saved.getList("Connections", 10)) {
                CompoundTag conn = (CompoundTag) entry;
                // Source and Sink are packed block positions, decoded back with BlockPos.of.
                BlockPos source = BlockPos.of(conn.getLong("Source"));
                BlockPos sink = BlockPos.of(conn.getLong("Sink"));
                // An end counts as on the ship when its chunk column belongs to the plot, so
                // ownership is judged per chunk, not per block.
                boolean sourceOnShip = ((LevelPlot) plot).contains(new ChunkPos(source));
                boolean sinkOnShip = ((LevelPlot) plot).contains(new ChunkPos(sink));
                if (!sourceOnShip && !sinkOnShip) {
                    continue; // a wire between outside blocks is the level's to mind
                }
                wires.add(new Wire(
                    source, sourceOnShip, sink, sinkOnShip,
                    Direction.from3DDataValue(conn.getByte("Direction")),
                    conn.getString("Channel")
                ));
            }
            // The level is remembered so restore can tell a move within the level from one into
            // another.
            return wires.isEmpty() ? Captured.NONE : new Captured(level, wires);
        } catch (Throwable e) {
            // the record is an enhancement; its absence must not lose the move
            warnOnce("could not read the wires of ship " + sub.getUniqueId(), e);
            return Captured.NONE;
        }
    }
    
    /**
     * Lays the captured wires back in {@code level} at the ship's final plot: every
     * end that was on a ship block follows the shift, every other end stays put, and
     * a wire with an end off the ship is dropped when {@code level} is not the level
     * it was captured from.
     */
    public static void restore(final ServerLevel level, final ServerSubLevel sub,
                               final Captured captured, final BlockPos shift) {
        // Covers NONE and any empty capture, so createConnection is never invoked unless capture
        // resolved it.
        if (captured.wires.isEmpty()) {
            return;
        }
        int laid = 0;
        int dropped = 0;
        for (Wire wire : captured.wires) {
            // A wire with both ends on the ship is always laid. A mixed wire is laid only when
            // level is the very object it was captured from, compared by reference.
            if ((!wire.sourceOnShip() || !wire.sinkOnShip()) && level != captured.from) {
                // the end off the ship stayed behind in the level the ship left
                dropped++;
                continue;
            }
            // Only ship ends move. With shift (1000, 0, -2000), a ship end at (5, 64, 5) becomes
            // (1005, 64, -1995), while a ground end keeps its position.
            BlockPos source = wire.sourceOnShip() ? wire.source().offset(shift) : wire.source();
            BlockPos sink = wire.sinkOnShip() ? wire.sink().offset(shift) : wire.sink();
            try {
                Object result = createConnection.invoke(
                    null, level, source, sink, wire.face(), wire.channel()
                );
                // Success is recognised only by an enum result named OK; any other result, null
                // included, is logged and counted as neither laid nor dropped.
                if (result instanceof Enum<?> outcome && outcome.name().equals("OK")) {
                    laid++;
                } else {
                    LOGGER.info(
                        "[IPShipPortal] Drive By Wire: wire {} -> {} {} ({}) on ship {} not laid: {}",
                        source.toShortString(), sink.toShortString(), wire.face(),
                        wire.channel(), sub.getUniqueId(), result
                    );
                }
            } catch (Throwable e) {
                warnOnce("could not lay a wire of ship " + sub.getUniqueId(), e);
                // Later wires are skipped, so the summary then reports fewer laid than captured
                // without counting them as dropped.
                break; // stop at the first failure of the API
            }
        }
        LOGGER.info(
            "[IPShipPortal] Drive By Wire: laid {} of {} wire(s) of ship {} in {}{}",
            laid, captured.wires.size(), sub.getUniqueId(),
            level.dimension().location(),
            dropped == 0 ? ""
                : "; " + dropped + " to blocks left in " + captured.from.dimension().location() + " dropped"
        );
    }
    
    /**
     * Resolves Drive By Wire's API by reflection once; {@code false} means it is there
     * but does not have the API this code drives, which is worth saying once.
     */
    private static boolean resolve() {
        // Double-checked locking: the unsynchronised read skips the lock once resolution has
        // happened, and the second read stops two threads from both resolving.
        if (!resolved) {
            synchronized (IPShipWireCompat.class) {
                if (!resolved) {
                    try {
                        Class<?> manager = Class.forName(MANAGER_CLASS);
                        getManager = manager.getMethod("get", Level.class);
                        saveNetwork = manager.getMethod("save", CompoundTag.class);
                        createConnection = manager.getMethod(
                            "createConnection", Level.class, BlockPos.class, BlockPos.class,
                            Direction.class, String.class
                        );
                    } catch (Throwable e) {
                        // A partial lookup is wiped so no later call uses a mixed set of handles.
                        getManager = null;
                        saveNetwork = null;
                        createConnection = null;
                        LOGGER.warn("[IPShipPortal] Drive By Wire is installed but its wire "
                            + "network API was not found ({}); wires on ships will not "
                            + "survive portal crossings", e.toString());
                    }
                    // Set whether or not the lookup worked, so a failed lookup is never retried
                    // and its warning is logged once.
                    resolved = true;
                }
            }
        }
        return createConnection != null;
    }
    
    /**
     * Logs only the first failure; later failures of capture or restore are silent.
     */
    private static void warnOnce(final String what, final Throwable e) {
        if (!warned) {
            warned = true;
            LOGGER.warn("[IPShipPortal] Drive By Wire: {}: {}", what, e.toString());
        }
    }
}
