/*
 * Keeps per-rider seat proxies that arrive through remote calls, and uses them to place riders and
 * to find the portal that the seated local player's view crosses. RemoteCallables.begin stores a
 * Proxy under the passenger's UUID and registers that passenger with IPSeatProxiesClientAccess,
 * and end undoes both. riderPosition and viewCrossing only read PROXIES. Each call resolves the
 * proxied ship again through shipOf, so an unloaded, unknown or removed ship makes them return
 * null rather than use stale data.
 */
package velretix.imm_ptl.core.compat.sable_straddle.client;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaterniond;
import org.joml.Vector3d;

import velretix.imm_ptl.core.ClientWorldLoader;
import velretix.imm_ptl.core.compat.sable_straddle.IPPortalIsometry;
import velretix.imm_ptl.core.compat.sable_straddle.IPPortalSimilarity;
import velretix.imm_ptl.core.compat.sable_straddle.IPSeatProxiesClientAccess;
import velretix.imm_ptl.core.portal.Portal;
import velretix.imm_ptl.core.portal.PortalUtils;
import velretix.q_misc_util.my_util.DQuaternion;

/// Client side of straddled seats: the per-rider seat proxies ([#riderPosition]),
/// the rider-facing view of the crossing ([#viewCrossing] backs [IPStraddleSeatView]),
/// and the client remote callables.
public final class IPStraddleSeatsClient {
    /// How far past the cross section the view ray starts.
    private static final double ORIGIN_OFFSET = 0.05;
    
    private IPStraddleSeatsClient() {
    }
    
    /// A seat proxy: the ship the rider sits on, that ship's dimension, the rider's
    /// position in the ship's plot, and the map from the ship's side to the rider's side.
    private record Proxy(
        UUID ship,
        ResourceKey<Level> shipDim,
        Vec3 riderPlot,
        IPPortalSimilarity isometry
    ) {
    }
    
    /// Seat proxies by rider UUID.
    private static final Map<UUID, Proxy> PROXIES = new HashMap<>();
    
    /// The rider's position on this side: its plot position through the ship's logical
    /// pose, then through the proxy's map. Null without a live proxied ship.
    public static @Nullable Vec3 riderPosition(Entity passenger) {
        // The ship is looked up every time, so a proxy whose ship has since been removed gives
        // null here even while it stays in the map.
        Proxy p = PROXIES.get(passenger.getUUID());
        SubLevel sub = p == null ? null : shipOf(p);
        if (sub == null) {
            return null;
        }
        // The plot position goes through the ship's logical pose into its own dimension's world
        // frame, and only then through the proxy's similarity onto the rider's side.
        Vector3d w = sub.logicalPose().transformPosition(
            new Vector3d(p.riderPlot.x, p.riderPlot.y, p.riderPlot.z));
        return p.isometry.mapPoint(new Vec3(w.x, w.y, w.z));
    }
    
    /// The seated local player's view crossing into their ship's dimension: for each
    /// render session of the ship in the player's dimension whose cross-section window
    /// holds the eye, the portal hit by a ray from just past the cross section to the eye.
    public static @Nullable IPStraddleSeatView.Crossing viewCrossing(float tickDelta) {
        LocalPlayer player = Minecraft.getInstance().player;
        Entity vehicle = player == null ? null : player.getVehicle();
        // The proxy is looked up under the vehicle's UUID, so the player counts as seated only
        // when the entity they ride is itself a proxied passenger.
        Proxy proxy = vehicle == null ? null : PROXIES.get(vehicle.getUUID());
        SubLevel ship = proxy == null ? null : shipOf(proxy);
        if (ship == null) {
            return null;
        }
        Vec3 eye = player.getEyePosition(tickDelta);
        for (IPStraddleClientSessions.Session session : IPStraddleClientSessions.renderSessionsOf(ship)) {
            // Only sessions whose destination is the player's current dimension can hold the
            // player's eye.
            if (!session.destDim().equals(player.level().dimension())) {
                continue;
            }
            Vec3 n = session.destNormal();
            Vec3 delta = eye.subtract(session.destOrigin());
            // dist is the eye's signed distance along destNormal, and only eyes behind the cross
            // section (negative dist) are kept.
            double dist = delta.dot(n);
            if (dist >= 0) {
                continue;
            }
            // In the cross-section window.
            if (Math.abs(delta.dot(session.map().mapDirection(session.axisW())))
                > session.map().mapLength(session.halfW())
                || Math.abs(delta.dot(session.map().mapDirection(session.axisH())))
                > session.map().mapLength(session.halfH())) {
                continue;
            }
            // Worked example: with the eye 0.3 behind the plane, dist is -0.3, so from = eye +
            // n·0.35, which is 0.05 in front of the plane; the ray then runs from there back to
            // the eye.
            Vec3 from = eye.add(n.scale(-dist + ORIGIN_OFFSET)); // just past the cross section
            // Only portals leading into the ship's dimension count, and the first hit is used. The
            // loop returns on the first session that yields a portal and gives null if none does.
            Portal portal = PortalUtils.raytracePortals(
                player.level(), from, eye, true,
                p -> p.getDestDim().equals(proxy.shipDim)
            ).map(result -> (Portal) result.getFirst()).orElse(null);
            if (portal != null) {
                return new IPStraddleSeatView.Crossing(portal, from);
            }
        }
        return null;
    }
    
    /**
     * Returns null if the ship's dimension has no loaded client world, that world has no sub-level
     * container, the container doesn't know the ship, or the ship is marked removed.
     */
    private static @Nullable SubLevel shipOf(Proxy p) {
        ClientLevel level = ClientWorldLoader.getOptionalWorld(p.shipDim);
        SubLevelContainer cont = level == null ? null : SubLevelContainer.getContainer(level);
        SubLevel sub = cont == null ? null : cont.getSubLevel(p.ship);
        return sub != null && !sub.isRemoved() ? sub : null;
    }
    
    /// Client-only remote-callable entry points.
    public static final class RemoteCallables {
        
        private RemoteCallables() {
        }
        
        /// Start a seated passenger's proxy, its map rebuilt as an [IPPortalSimilarity].
        public static void begin(
            UUID passenger, UUID ship, ResourceKey<Level> shipDim, Vec3 riderPlot,
            Vec3 shipOrigin, Vec3 portalOrigin, DQuaternion portalQuat, double scale
        ) {
            // Putting a proxy for a passenger who already has one replaces the old proxy. The
            // quaternion is normalized before the isometry is built from it.
            PROXIES.put(passenger, new Proxy(
                ship, shipDim, riderPlot, new IPPortalSimilarity(
                new IPPortalIsometry(
                    shipOrigin, portalOrigin,
                    new Quaterniond(
                        portalQuat.x, portalQuat.y, portalQuat.z, portalQuat.w
                    ).normalize()
                ), scale
            )
            ));
            IPSeatProxiesClientAccess.add(passenger);
        }
        
        /**
         * Removes the proxy and the access registration together, so the two stay in step with
         * begin.
         */
        public static void end(UUID passenger) {
            PROXIES.remove(passenger);
            IPSeatProxiesClientAccess.remove(passenger);
        }
        
    }
    
}
