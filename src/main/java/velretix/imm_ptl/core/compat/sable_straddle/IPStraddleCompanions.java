/*
 * Tracks, per ship and portal pair, ships marked as companions during a tick, and returns those
 * still current. The expected order is beginTick(t), then mark(..., t) for each companion found
 * that tick, then current(). current() drops every entry whose recorded tick differs from the one
 * set by beginTick. mark resolves the destination level and stores a serial. The serial stays
 * fixed while ship, origin, normal and mapping are unchanged, and otherwise takes the next
 * negative value. All state is static and shared by every caller.
 */
package velretix.imm_ptl.core.compat.sable_straddle;

import com.mojang.logging.LogUtils;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;

import velretix.imm_ptl.core.portal.Portal;

/**
 * Ships past a portal without a session of their own that are drawn as straddling it, because
 * they are tied to a ship that straddles it.
 * <p>
 * A companion is kept only while it is marked in the current tick.
 */
final class IPStraddleCompanions {
    
    private static final Logger LOGGER = LogUtils.getLogger();
    
    record Companion(
        IPStraddleSessions.Key key,
        ServerSubLevel ship,
        Portal portal,
        ServerLevel source,
        ServerLevel dest,
        IPPortalSimilarity map,
        Vec3 origin,
        Vec3 normal,
        long serial,
        long tick
    ) {
    }
    
    /**
     * Keyed by ship id and portal id, so a pair holds at most one companion and a later mark
     * replaces it.
     */
    private static final Map<IPStraddleSessions.Key, Companion> COMPANIONS = new HashMap<>();
    /**
     * Serials come from pre-decrementing, so they run -1, -2, ... and never repeat, even across
     * reset, which leaves this counter alone.
     */
    private static long lastSerial;
    /**
     * Until beginTick runs, current() keeps only companions marked with tick Long.MIN_VALUE.
     */
    private static long currentTick = Long.MIN_VALUE;
    
    private IPStraddleCompanions() {
    }
    
    static void reset() {
        COMPANIONS.clear();
    }
    
    static void beginTick(long tick) {
        currentTick = tick;
    }
    
    static void mark(
        ServerSubLevel ship, Portal portal, ServerLevel source, Vec3 normal, long tick
    ) {
        // An unresolvable destination leaves any older entry untouched; with its stale tick, the
        // next current() drops it.
        ServerLevel dest = source.getServer().getLevel(portal.getDestDim());
        if (dest == null) {
            return;
        }
        IPStraddleSessions.Key key = new IPStraddleSessions.Key(ship.getUniqueId(), portal.getUUID());
        Companion old = COMPANIONS.get(key);
        IPPortalSimilarity map = IPStraddleSessions.mapOf(portal);
        Vec3 origin = portal.getOriginPos();
        // The ship is compared by identity; origin and normal match when within 1e-5 blocks
        // (squared distance under 1e-10).
        boolean same = old != null &&
            old.ship() == ship &&
            old.origin().distanceToSqr(origin) < 1e-10 &&
            old.normal().distanceToSqr(normal) < 1e-10 &&
            old.map().sameAs(map);
        // Logged only when the pair first appears, not when an existing companion changes.
        if (old == null) {
            LOGGER.info(
                "[IPStraddle] ship {} is past portal {} without a session of its own, " +
                    "tied to a ship straddling it: drawn as straddling it",
                ship.getUniqueId(), portal.getUUID()
            );
        }
        // an unchanged companion keeps its serial, a new or changed one gets a fresh one
        COMPANIONS.put(key, new Companion(
            key, ship, portal, source, dest, map, origin, normal,
            same ? old.serial() : --lastSerial,
            tick
        ));
    }
    
    /**
     * Drops companions not marked in the current tick and returns the rest.
     */
    static List<Companion> current() {
        // Removing through the values() view removes the entries from the map itself.
        COMPANIONS.values().removeIf(companion -> {
            if (companion.tick() == currentTick) {
                return false;
            }
            LOGGER.info(
                "[IPStraddle] ship {} is no longer drawn as straddling portal {}",
                companion.key().ship(), companion.key().portal()
            );
            return true;
        });
        // A copy, so callers can iterate while later marks change the map.
        return new ArrayList<>(COMPANIONS.values());
    }
}
