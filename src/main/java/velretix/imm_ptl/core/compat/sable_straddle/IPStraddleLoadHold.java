/*
 * Parks ships that straddle a portal at a recorded pose until the chunks on the far side of their
 * portals can carry collision, then lets them go. hold records the ship's pose and start tick in a
 * static map keyed by ship id. tick runs once per server tick and checks each held ship: every
 * portal saved for it in IPStraddleSavedSessions must have a live IPStraddleSessions entry, and
 * each of its sessions' mapped bounds must be loaded, with tickets requested for chunks that are
 * not. A ship is released after READY_TICKS ready ticks in a row or past MAX_HOLD; otherwise it is
 * pinned back to its pose.
 */
package velretix.imm_ptl.core.compat.sable_straddle;

import com.mojang.logging.LogUtils;

import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.system.ticket.PhysicsChunkTicketManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.AABB;

import org.joml.Vector3d;
import org.slf4j.Logger;

/**
 * Do not set a ship loose before its half of the far side loads.
 *
 * <p>The ship is held at the pose it had when the hold began until
 * {@link dev.ryanhcode.sable.sublevel.system.ticket.PhysicsChunkTicketManager#isChunkLoadedEnough}
 * reports the far side of each of its portals loaded, and every saved portal of
 * the ship has a live session again.</p>
 *
 * <p>The hold is bounded. Past {@link #MAX_HOLD} ticks the ship goes on
 * regardless.</p>
 */
final class IPStraddleLoadHold {
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Ticks a ship may be held for its far half before going on anyway.
     */
    private static final long MAX_HOLD = 200;

    /**
     * Consecutive ticks the far half must be reported loaded before the ship is
     * free.
     */
    private static final int READY_TICKS = 2;

    /**
     * Keeps the far-side chunks loading while a ship waits on them; each ticket
     * lasts 40 ticks.
     */
    private static final TicketType<UUID> TICKET =
        TicketType.create("ip_aeronautics_straddle_load", UUID::compareTo, 40);

    /**
     * Pose and start tick captured when the hold begins; neither changes while held, so every pin
     * returns the ship to the same place.
     */
    private static final class Hold {
        final Pose3d pose;
        final long since;
        /**
         * Ticks in a row that the far half of the ship's portals has been reported
         * loaded. Broken when the report lapses, so a momentary read cannot free
         * a ship.
         */
        int readyTicks;

        Hold(final Pose3d pose, final long since) {
            this.pose = pose;
            this.since = since;
        }
    }
    
    /**
     * Static state keyed by ship UUID; entries leave only through release or timeout in tick, a
     * missing ship, or reset.
     */
    private static final Map<UUID, Hold> HELD = new HashMap<>();
    
    private IPStraddleLoadHold() {
    }
    
    /**
     * Holds a ship for its far half from this tick on. Idempotent: holding again
     * keeps the earlier pose and start tick.
     */
    static void hold(final ServerSubLevel ship, final long tick) {
        // computeIfAbsent runs the lambda only when the ship is not yet held, so the pose is read
        // from the ship on the first call alone.
        HELD.computeIfAbsent(
            ship.getUniqueId(), id -> new Hold(new Pose3d(ship.logicalPose()), tick)
        );
    }
    
    /**
     * Releases a held ship once its far half is reported loaded or the hold has
     * run out, and re-pins the rest. Ships that no longer exist are forgotten.
     */
    static void tick(final MinecraftServer server, final long tick) {
        // An explicit iterator is used so entries can be removed while walking the map.
        final Iterator<Map.Entry<UUID, Hold>> it = HELD.entrySet().iterator();
        while (it.hasNext()) {
            final Map.Entry<UUID, Hold> entry = it.next();
            final Hold hold = entry.getValue();
            // Every level is searched, so a ship is still found after it changes dimension; a
            // missing or removed ship drops its hold.
            final ServerSubLevel ship = find(server, entry.getKey());
            if (ship == null) {
                it.remove();
                continue;
            }
            
            // Ready only when every saved portal of the ship has a live session
            // and the destination of each of the ship's sessions is loaded.
            final boolean[] ready = {true};
            // &= keeps the flag false once any saved portal lacks a session; a ship with no saved
            // portals passes this loop unchanged.
            for (final UUID portal : IPStraddleSavedSessions.of(server).portalsOf(ship.getUniqueId())) {
                ready[0] &= IPStraddleSessions.has(new IPStraddleSessions.Key(ship.getUniqueId(), portal));
            }
            // The flag is a one-element array because this lambda assigns to it and captured
            // locals must be effectively final.
            IPStraddleSessions.forEach(session -> {
                // destinationReady runs for every session of this ship even after the flag is
                // false, so tickets go out for all far sides at once; the mapped box is widened by
                // 2 blocks on each side, e.g. minX 10.5 becomes 8.5.
                if (session.ship == ship && !destinationReady(
                    session.dest, IPStraddle.mapBounds(session.map, ship.boundingBox()).inflate(2.0), ship.getUniqueId()
                )) {
                    ready[0] = false;
                }
            });
            
            // Example: ready, ready gives 1 then 2 and frees the ship on the second tick; ready,
            // not ready, ready gives 1, 0, 1 and keeps it.
            hold.readyTicks = ready[0] ? hold.readyTicks + 1 : 0;

            // Release is checked before the timeout, so a ship that becomes ready on its last
            // allowed tick is logged as loaded rather than timed out.
            if (hold.readyTicks >= READY_TICKS) {
                LOGGER.info(
                    "[IPStraddle] ship {} goes on: the far side of its portals is loaded ({} ticks held)",
                    ship.getUniqueId(), tick - hold.since
                );
                it.remove();
                continue;
            }
            
            // Strict comparison: held since tick 1000, the ship is still pinned at tick 1200 and
            // goes on at tick 1201.
            if (tick - hold.since > MAX_HOLD) {
                LOGGER.warn(
                    "[IPStraddle] ship {} goes on after {} ticks held: the far side of its portals did not load",
                    ship.getUniqueId(), tick - hold.since
                );
                it.remove();
                continue;
            }
            
            // Pinned again every tick while held, since the physics step would otherwise move it
            // away from the parked pose.
            pin(ship, hold.pose);
        }
    }
    
    /**
     * Whether every chunk under {@code region} on {@code level} is loaded enough to
     * build collision against. Each chunk that is not gets a ticket so that it
     * loads.
     */
    private static boolean destinationReady(final ServerLevel level, final AABB region, final UUID ship) {
        boolean ready = true;
        // Block coordinates are floored, then shifted right by 4 to get chunk coordinates,
        // rounding negatives down: -0.5 floors to -1, which is chunk -1. Bounds are inclusive, so
        // minX 8.5 and maxX 40 cover chunks 0 to 2.
        for (int x = Mth.floor(region.minX) >> 4; x <= Mth.floor(region.maxX) >> 4; x++) {
            for (int z = Mth.floor(region.minZ) >> 4; z <= Mth.floor(region.maxZ) >> 4; z++) {
                if (!PhysicsChunkTicketManager.isChunkLoadedEnough(level, x, z)) {
                    ready = false;
                    // Requested again each tick the chunk is still not loaded enough, keyed by the
                    // ship's UUID.
                    level.getChunkSource().addRegionTicket(TICKET, new ChunkPos(x, z), 1, ship);
                }
            }
        }
        return ready;
    }
    
    /**
     * Restores a held ship to its parked pose and cancels its linear and angular
     * velocity.
     *
     * <p>Velocity is cancelled through {@link RigidBodyHandle#addLinearAndAngularVelocity}
     * by adding the negation of the current velocity.</p>
     */
    private static void pin(final ServerSubLevel ship, final Pose3d pose) {
        // Any throwable from the physics handle is logged and swallowed, so it does not leave tick
        // and stop the other held ships from being processed.
        try {
            final RigidBodyHandle body = RigidBodyHandle.of(ship);
            // Without a body there is nothing to pin; the hold stays and is tried again next tick.
            if (body == null) {
                return;
            }
            body.teleport(pose.position(), pose.orientation());
    
            // Adding the negated velocity gives zero net velocity: linear (3, 0, -1) receives (-3,
            // 0, 1).
            final Vector3d linear = body.getLinearVelocity(new Vector3d());
            final Vector3d angular = body.getAngularVelocity(new Vector3d());
            body.addLinearAndAngularVelocity(linear.negate(new Vector3d()), angular.negate(new Vector3d()));
        } catch (final Throwable throwable) {
            LOGGER.warn("[IPStraddle] could not hold ship {} while the far side loads: {}", ship.getUniqueId(), throwable.toString());
        }
    }
    
    /**
     * Forgets every hold at once, without pinning or logging, so the ships go on at their next
     * physics step.
     */
    static void reset() {
        HELD.clear();
    }
    
    private static ServerSubLevel find(final MinecraftServer server, final UUID id) {
        for (final ServerLevel level : server.getAllLevels()) {
            final SubLevelContainer container = SubLevelContainer.getContainer(level);
            // The pattern match also rules out null and sub-levels that are not server ones;
            // removed ships count as missing.
            if (container != null && container.getSubLevel(id) instanceof final ServerSubLevel ship && !ship.isRemoved()) {
                return ship;
            }
        }
        return null;
    }
}
