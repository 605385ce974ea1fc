/*
 * Once per tick, tick snapshots the live straddle sessions, plus the companions whose key has no
 * live session, and compares each with what KNOWN says a player was last sent. It sends a begin
 * remote call whenever an entry differs, followed by a mount call for sessions that have a mount.
 * It then sends an end for every known key that is gone from both sets. markHandedOff collects
 * marks during the tick, and tick consumes them at its end. Per-player state is pruned to the
 * players online.
 */
package velretix.imm_ptl.core.compat.sable_straddle;

import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;
import org.joml.Quaterniondc;

import velretix.imm_ptl.core.compat.ship_portals.IPShipPortalAnchors;
import velretix.imm_ptl.core.portal.Portal;
import velretix.q_misc_util.api.McRemoteProcedureCall;
import velretix.q_misc_util.my_util.DQuaternion;

/**
 * Sends the straddle sessions and companions to each player: a begin whenever an entry is new or
 * its serial or version changed, and an end when it is gone, flagged as handed off where it was.
 */
final class IPStraddleSync {
    /**
     * Prefix of the client method names; begin, end and mount are appended to it.
     */
    private static final String CLIENT =
        "velretix.imm_ptl.core.compat.sable_straddle.client.IPStraddleClientSessions.RemoteCallables.";
    /** What a player was last sent: enough to detect a change. */
    private record Told(long serial, int version) {
    }
    /** Per player: what was last sent for each session key. */
    private static final Map<UUID, Map<IPStraddleSessions.Key, Told>> KNOWN = new HashMap<>();
    /** Keys marked as handed off during this tick; cleared at the end of each tick. */
    private static final Set<IPStraddleSessions.Key> HANDED_OFF = new HashSet<>();

    private IPStraddleSync() {
    }

    static void reset() {
        KNOWN.clear();
        HANDED_OFF.clear();
    }

    static void markHandedOff(IPStraddleSessions.Key key) {
        HANDED_OFF.add(key);
    }

    static void tick(MinecraftServer server) {
        Map<IPStraddleSessions.Key, IPStraddleSessions.Session> sessions = new HashMap<>();
        IPStraddleSessions.forEach(session -> sessions.put(session.key, session));
        // companions whose key has no live session
        Map<IPStraddleSessions.Key, IPStraddleCompanions.Companion> companions = new HashMap<>();
        // A live session takes precedence over a companion with the same key, so each key is sent
        // as one or the other.
        for (IPStraddleCompanions.Companion companion : IPStraddleCompanions.current()) {
            if (!sessions.containsKey(companion.key())) {
                companions.put(companion.key(), companion);
            }
        }
        // the ships of this tick's hand-offs
        Set<java.util.UUID> handedOffShips = new HashSet<>();
        // Ship ids of this tick's marked keys, used below to flag negative-serial entries of those
        // ships as handed off.
        for (IPStraddleSessions.Key key : HANDED_OFF) {
            handedOffShips.add(key.ship());
        }
        Set<UUID> online = new HashSet<>();
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            online.add(player.getUUID());
            Map<IPStraddleSessions.Key, Told> known =
                KNOWN.computeIfAbsent(player.getUUID(), id -> new HashMap<>());
            for (IPStraddleSessions.Session session : sessions.values()) {
                Told now = new Told(session.serial, session.version);
                // Told compares both serial and version. For example, a session at (4, 2) that was
                // last sent as (4, 1) is sent again.
                if (!now.equals(known.get(session.key))) {
                    sendBegin(player, session);
                    known.put(session.key, now);
                }
            }
            for (IPStraddleCompanions.Companion companion : companions.values()) {
                // Companions always carry version 0, so only a serial change sends them again.
                Told now = new Told(companion.serial(), 0);
                if (!now.equals(known.get(companion.key()))) {
                    sendBegin(player, companion);
                    known.put(companion.key(), now);
                }
            }
            // Keys gone from both sets get an end and are removed. For example, an unmarked key
            // with serial -3 whose ship appears in handedOffShips is still ended as handed off.
            known.entrySet().removeIf(e -> {
                if (!sessions.containsKey(e.getKey()) && !companions.containsKey(e.getKey())) {
                    // handed off if marked, or if a negative serial belongs to a handed-off ship
                    boolean handedOff = HANDED_OFF.contains(e.getKey()) ||
                        e.getValue().serial() < 0 && handedOffShips.contains(e.getKey().ship());
                    McRemoteProcedureCall.tellClientToInvoke(player, CLIENT + "end",
                            e.getKey().ship(), e.getKey().portal(), handedOff);
                    return true;
                }
                return false;
            });
        }
        // Drops state for players who left, so a rejoining player receives every entry again.
        KNOWN.keySet().retainAll(online);
        // Marks last only one tick; keys marked after this point count toward the next tick.
        HANDED_OFF.clear();
    }

    /**
     * Companions send no mount call. The portal's half width and half height are sent along with
     * the map's rotation, converted to a DQuaternion.
     */
    private static void sendBegin(ServerPlayer player, IPStraddleCompanions.Companion c) {
        Portal portal = c.portal();
        Quaterniondc q = c.map().rotation();
        McRemoteProcedureCall.tellClientToInvoke(player, CLIENT + "begin",
            c.key().ship(), c.source().dimension(), c.key().portal(), c.dest().dimension(),
            c.origin(), c.normal(), portal.getAxisW(), portal.getAxisH(),
            portal.getWidth() * 0.5, portal.getHeight() * 0.5, c.map().dest(),
            new DQuaternion(q.x(), q.y(), q.z(), q.w()), c.map().scale());
    }

    private static void sendBegin(ServerPlayer player, IPStraddleSessions.Session s) {
        Portal portal = s.portal;
        Quaterniondc q = s.map.rotation();
        McRemoteProcedureCall.tellClientToInvoke(player, CLIENT + "begin",
            s.key.ship(), s.source.dimension(), s.key.portal(), s.dest.dimension(),
            s.origin, s.normal, portal.getAxisW(), portal.getAxisH(),
            portal.getWidth() * 0.5, portal.getHeight() * 0.5, s.map.dest(),
            new DQuaternion(q.x(), q.y(), q.z(), q.w()), s.map.scale());
        // The mount call always follows the begin, so the client already has the session when the
        // mount arrives.
        if (s.mount != null) {
            sendMount(player, s);
        }
    }

    /** Session geometry in source-plot space, plus the rotation and scale into the destination plot. */
    private static void sendMount(ServerPlayer player, IPStraddleSessions.Session s) {
        IPShipPortalAnchors.Mount mount = s.mount;
        // A null side means that end is not mounted, and world space is used as-is there.
        Pose3dc source = mount.source() == null ? null : mount.source().logicalPose();
        Pose3dc dest = mount.destination() == null ? null : mount.destination().logicalPose();
        // Portal origin and axes are brought into the source ship's plot space by the inverse of
        // its pose.
        Vec3 plotOrigin = source == null ? s.origin : source.transformPositionInverse(s.origin);
        Vec3 plotNormal = source == null ? s.normal : source.transformNormalInverse(s.normal);
        Vec3 plotAxisW = source == null ? s.portal.getAxisW() : source.transformNormalInverse(s.portal.getAxisW());
        Vec3 plotAxisH = source == null ? s.portal.getAxisH() : source.transformNormalInverse(s.portal.getAxisH());
        // mapped portal origin in destination-plot space, and the rotation source plot -> destination plot
        Vec3 far = s.map.mapPoint(s.origin);
        Vec3 kDest = dest == null ? far : dest.transformPositionInverse(far);
        // k = conjugate(dest orientation) × map rotation × source orientation. It takes a
        // source-plot direction into world space, through the portal, then into destination-plot
        // space. JOML's mul multiplies on the right, so the order of these calls sets the product.
        // Normalizing removes rounding drift.
        Quaterniond k = dest == null ? new Quaterniond()
            : new Quaterniond(dest.orientation()).conjugate();
        k.mul(s.map.rotation());
        if (source != null) {
            k.mul(source.orientation());
        }
        k.normalize();
        // An unmounted side falls back to the session's ship for its id and dimension. The boolean
        // before each id tells the client which case applies.
        ServerSubLevel sourceShip = mount.source() != null ? mount.source() : s.ship;
        ServerSubLevel destShip = mount.destination() != null ? mount.destination() : s.ship;
        // The scale is the map scale times the source ship's scale, divided by the destination
        // ship's scale. For example, a map scale of 2, a source scale of 0.5 and a destination
        // scale of 1 give 1.0. A portal 4 wide on a source of scale 0.5 gives a half extent of
        // 4.0.
        McRemoteProcedureCall.tellClientToInvoke(player, CLIENT + "mount",
            s.key.ship(), s.key.portal(),
            mount.source() != null, sourceShip.getUniqueId(), sourceShip.getLevel().dimension(),
            mount.destination() != null, destShip.getUniqueId(), destShip.getLevel().dimension(),
            plotOrigin, plotNormal, plotAxisW, plotAxisH,
            kDest, new DQuaternion(k.x, k.y, k.z, k.w),
            s.map.scale() * (source == null ? 1.0 : IPShipScale.of(source))
                / (dest == null ? 1.0 : IPShipScale.of(dest)),
            // portal half-extents in the source plot's units
            s.portal.getWidth() * 0.5 / (source == null ? 1.0 : IPShipScale.of(source)),
            s.portal.getHeight() * 0.5 / (source == null ? 1.0 : IPShipScale.of(source)));
    }

}
