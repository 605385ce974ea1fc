/*
 * Keeps one static collider rim per eligible ship portal in the level's physics scene, and tracks
 * which ships pass through every rim. need filters a portal through wants, the shared-opening
 * check and a cached verdict from noRimReason, then creates, places, optionally anchors and stores
 * a rim. tick refreshes, moves or removes rims each tick, and setLetThrough toggles pair
 * exclusions on all live rims. The three maps are static, shared plain HashMaps with no locking.
 * Each rim remembers the pipeline and scene handle it was made in, and isLive lets the code drop
 * it quietly once the level's physics system or scene is replaced.
 */
package velretix.imm_ptl.core.compat.sable_straddle;

import com.mojang.logging.LogUtils;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.physics.PhysicsPipeline;
import dev.ryanhcode.sable.companion.math.BoundingBox3d;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;

import garleto.rapier.RapierExt;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3d;
import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.slf4j.Logger;

import velretix.imm_ptl.core.compat.ship_portals.IPShipPortalAnchors;
import velretix.imm_ptl.core.compat.ship_portals.IPShipPortals;
import velretix.imm_ptl.core.portal.Portal;
import velretix.imm_ptl.core.portal.nether_portal.BreakablePortalEntity;

/**
 * Static collider bars around the edges of ship portals, so bodies can only pass through the
 * opening. When the portal is mounted on a ship, the rim is anchored to that ship and excluded
 * from colliding with it.
 *
 * Rims are created on {@link #need} and removed once they have not been needed for
 * {@link #KEEP_TICKS} ticks.
 */
final class IPPortalRims {
    private IPPortalRims() {
    }

    private static final Logger LOGGER = LogUtils.getLogger();

    /** Half thickness of a bar across the portal plane. */
    private static final double HALF_THICKNESS = 0.5;

    /** Width of a bar, outward from the portal's edge. */
    private static final double WIDTH = 0.25;

    /** How long a rim outlives its last {@link #need}, in ticks. */
    private static final long KEEP_TICKS = 100;

    /** Turned off only by the system property {@code ip_aeronautics.portalRims=false}. */
    private static final boolean ENABLED = !"false".equalsIgnoreCase(
        System.getProperty("ip_aeronautics.portalRims"));

    /** The rim collider of one portal. */
    private static final class Rim {
        final Portal portal;
        final ServerLevel level;
        final PhysicsPipeline pipeline;

        /** The scene handle the rim was created in. */
        final long scene;
        /**
         * Collider id returned by createPortalRim; -1 signals failed creation, so a stored Rim
         * never holds it.
         */
        final int id;
        /** The portal's dimensions when the rim was created. */
        final double width;
        final double height;
        /** The body the bars are anchored to, or {@code null} for a host-space rim. */
        @Nullable
        final ServerSubLevel carrier;

        /** Last pose written as the rim's transform. */
        Vec3 origin;
        Vec3 axisW;
        Vec3 axisH;
        /**
         * Tick of the last need call. tick removes the rim once more than KEEP_TICKS ticks have
         * passed since then, so a rim needed at tick 1000 is removed at tick 1101.
         */
        long neededTick;

        Rim(Portal portal, ServerLevel level, PhysicsPipeline pipeline, long scene, int id,
            @Nullable ServerSubLevel carrier) {
            this.portal = portal;
            this.level = level;
            this.pipeline = pipeline;
            this.scene = scene;
            this.id = id;
            // Size is captured once because the bar sizes are fixed when the collider is created;
            // tick compares these with exact != so any resize rebuilds the rim.
            this.width = portal.getWidth();
            this.height = portal.getHeight();
            this.carrier = carrier;
        }
    }

    /** One bar as an oriented box: its center, three axes and half extents along them. */
    record Bar(Vec3 center, Vec3[] axes, double[] halves) {
        /**
         * Half extent of the box projected on direction u: each half extent times the absolute
         * projection of its axis on u, summed. For a side bar from bars with orthonormal axes and
         * u equal to the unit width axis, this is halves[0] = 0.125.
         */
        double support(Vec3 u) {
            return halves[0] * Math.abs(axes[0].dot(u))
                + halves[1] * Math.abs(axes[1].dot(u))
                + halves[2] * Math.abs(axes[2].dot(u));
        }
    }

    /** Rims by portal UUID. */
    private static final Map<UUID, Rim> RIMS = new HashMap<>();

    /** Ships excluded from colliding with every rim. */
    private static final Map<UUID, ServerSubLevel> LET_THROUGH = new HashMap<>();

    /**
     * Portals that got no rim, with the tick until which that verdict of {@link #noRimReason}
     * is cached.
     */
    private static final Map<UUID, Long> NO_RIM = new HashMap<>();

    /**
     * Shared filter of need and tick, so a portal that stops passing it, for example by becoming
     * global, loses its rim on the next tick.
     */
    static boolean wants(Portal portal) {
        if (!ENABLED) {
            return false;
        }
        if (portal instanceof BreakablePortalEntity) {
            return false;
        }
        if (portal.getIsGlobal()) {
            return false;
        }
        return IPStraddleController.isShipPortal(portal);
    }

    /**
     * An existing rim only has neededTick refreshed. Otherwise the rim is stored only after every
     * step succeeds, so any early return leaves no entry and the next call tries again.
     */
    static void need(ServerLevel level, Portal portal, long tick) {
        if (!wants(portal)) {
            return;
        }
        var existing = RIMS.get(portal.getUUID());
        if (existing != null) {
            existing.neededTick = tick;
            return;
        }
        var noRimUntil = NO_RIM.get(portal.getUUID());
        if (sharesOpening(portal)) {
            return;
        }
        // A cached negative verdict suppresses re-sampling until it expires; tick also purges
        // expired entries.
        if (noRimUntil != null && tick < noRimUntil) {
            return;
        }
        var mount = IPShipPortalAnchors.mountFor(portal);
        if (mount == null && IPShipPortals.isShipMounted(portal)) {
            // A ship-mounted portal whose mount is not available yet.
            return;
        }
        var carrier = mount == null ? null : mount.source();
        var noRim = noRimReason(level, portal, carrier);
        if (noRim != null) {
            // Caches the verdict for KEEP_TICKS ticks, so a portal rejected at tick 500 is not
            // sampled again before tick 600.
            NO_RIM.put(portal.getUUID(), tick + KEEP_TICKS);
            LOGGER.debug("[IPStraddle] no rim for portal {}: {}", portal.getUUID(), noRim);
            return;
        }
        var pipeline = pipelineOf(level);
        var scene = RapierExt.sceneHandle(level);
        // With no pipeline or a zero scene handle nothing is created and nothing is cached, so the
        // next call retries.
        if (pipeline == null || scene == 0L) {
            return;
        }
        int id = RapierExt.createPortalRim(scene, portal.getWidth(), portal.getHeight(),
            WIDTH, HALF_THICKNESS);
        // Failed creation is not cached, so every later need call tries again and logs this again.
        if (id == -1) {
            LOGGER.warn("[IPStraddle] no rim for portal {} ({} x {})",
                portal.getUUID(), portal.getWidth(), portal.getHeight());
            return;
        }
        var rim = new Rim(portal, level, pipeline, scene, id, carrier);
        rim.neededTick = tick;
        // place must run before anchor, because anchor reads the rim.origin that place records.
        place(rim);
        if (carrier != null) {
            // The carrier never collides with its own rim, and the rim moves with it.
            RapierExt.setBodyPairExclusion(scene, id, carrier.getRuntimeId(), true);
            anchor(rim, carrier);
        }
        for (var ship : LET_THROUGH.values()) {
            // Skips ships of other levels, and the carrier, which was already excluded above.
            if (ship.getLevel() != level || ship == carrier) {
                continue;
            }
            // Ships currently let through pass the new rim as well.
            RapierExt.setBodyPairExclusion(scene, id, ship.getRuntimeId(), true);
        }
        RIMS.put(portal.getUUID(), rim);
        LOGGER.debug("[IPStraddle] rim {} around portal {} ({} x {})",
            id, portal.getUUID(), rim.width, rim.height);
    }

    /**
     * First expires NO_RIM verdicts, then walks the rims. A rim whose scene is no longer current
     * is dropped without a remove call. A rim whose portal is removed, unneeded for too long, no
     * longer wanted, resized or on a different carrier is removed from the scene and dropped, so
     * the next need rebuilds it from current values. Host-space rims that survive are re-placed
     * only when their portal moved.
     */
    static void tick(long tick) {
        NO_RIM.values().removeIf(until -> tick >= until);
        Iterator<Rim> it = RIMS.values().iterator();
        while (it.hasNext()) {
            var rim = it.next();
            if (!isLive(rim)) {
                it.remove();
                continue;
            }
            if (rim.portal.isRemoved()
                || tick - rim.neededTick > KEEP_TICKS
                || !wants(rim.portal)
                || rim.portal.getWidth() != rim.width
                || rim.portal.getHeight() != rim.height
                // The rim was created for a different carrier.
                || carrierOf(rim.portal) != rim.carrier) {
                RapierExt.removePortalRim(rim.scene, rim.id);
                it.remove();
                continue;
            }
            if (rim.carrier != null) {
                // An anchored rim follows its carrier.
                continue;
            }
            // Exact equality against the last written pose, so any change at all rewrites the
            // transform.
            if (rim.portal.getOriginPos().equals(rim.origin)
                && rim.portal.getAxisW().equals(rim.axisW)
                && rim.portal.getAxisH().equals(rim.axisH)) {
                continue;
            }
            // A host-space rim of a portal that moved.
            place(rim);
        }
    }

    /**
     * Turns the collision exclusion between a ship and every rim on or off.
     */
    static void setLetThrough(ServerSubLevel ship, boolean on) {
        // The return values of put and remove make repeated calls no-ops: turning on a ship
        // already let through, or turning off one that is absent, touches no rim.
        if (on) {
            if (LET_THROUGH.put(ship.getUniqueId(), ship) != null) {
                return;
            }
        } else if (LET_THROUGH.remove(ship.getUniqueId()) == null) {
            return;
        }
        for (var rim : RIMS.values()) {
            // A carrier's exclusion from its own rim stays as it is.
            if (rim.level == ship.getLevel() && rim.carrier != ship && isLive(rim)) {
                RapierExt.setBodyPairExclusion(rim.scene, rim.id, ship.getRuntimeId(), on);
            }
        }
    }

    /**
     * Only forgets ships whose UUIDs are not in live; exclusions already set on rims are left
     * untouched.
     */
    static void retainLetThrough(Set<UUID> live) {
        LET_THROUGH.keySet().retainAll(live);
    }

    /**
     * Removes every live rim from its scene and forgets all rims. LET_THROUGH and NO_RIM are kept,
     * so ships still let through are excluded from rims created later.
     */
    static void clearAll() {
        for (var rim : RIMS.values()) {
            if (isLive(rim)) {
                RapierExt.removePortalRim(rim.scene, rim.id);
            }
        }
        RIMS.clear();
    }

    /**
     * Drops the bookkeeping wholesale and removes no colliders.
     */
    static void reset() {
        RIMS.clear();
        LET_THROUGH.clear();
        NO_RIM.clear();
    }

    /**
     * The bars around the portal as oriented boxes; empty when neither this portal nor one over
     * the same opening has a rim.
     */
    static List<Bar> bars(Portal portal) {
        // Geometry comes from the portal's current pose, not from the stored rim. Axes are ordered
        // w, n, h, so halves read [along width, across the plane, along height]. Side bars extend
        // halfH + WIDTH so they cover the corners, while top and bottom bars span only halfW. For
        // a 2 x 3 portal, the side bars sit at ±1.125 along w with halves {0.125, 0.5, 1.75}, and
        // the top and bottom bars at ±1.625 along h with halves {1, 0.5, 0.125}.
        if (!RIMS.containsKey(portal.getUUID()) && !sharesOpening(portal)) {
            return List.of();
        }
        var origin = portal.getOriginPos();
        var w = portal.getAxisW().normalize();
        var h = portal.getAxisH().normalize();
        var n = portal.getNormal().normalize();
        var halfW = portal.getWidth() * 0.5;
        var halfH = portal.getHeight() * 0.5;
        var axes = new Vec3[] {w, n, h};
        double side = 0.5 * WIDTH;
        return List.of(
            new Bar(origin.add(w.scale(halfW + side)), axes, new double[] {side, HALF_THICKNESS, halfH + WIDTH}),
            new Bar(origin.add(w.scale(-halfW - side)), axes, new double[] {side, HALF_THICKNESS, halfH + WIDTH}),
            new Bar(origin.add(h.scale(halfH + side)), axes, new double[] {halfW, HALF_THICKNESS, side}),
            new Bar(origin.add(h.scale(-halfH - side)), axes, new double[] {halfW, HALF_THICKNESS, side}));
    }

    /**
     * Whether another portal with a rim covers the same opening.
     */
    private static boolean sharesOpening(Portal portal) {
        // A match needs the same level, origins within 1e-4 blocks (squared distance under 1e-8),
        // parallel or opposite normals, width and height equal within 1e-6, and parallel or
        // opposite width axes. A coincident portal facing either way therefore reuses the first
        // portal's rim instead of getting its own.
        for (var rim : RIMS.values()) {
            var other = rim.portal;
            if (other == portal) {
                continue;
            }
            if (other.level() != portal.level()) {
                continue;
            }
            if (other.getOriginPos().distanceToSqr(portal.getOriginPos()) >= 1e-8) {
                continue;
            }
            if (Math.abs(other.getNormal().dot(portal.getNormal())) <= 0.999999) {
                continue;
            }
            if (Math.abs(other.getWidth() - portal.getWidth()) >= 1e-6
                || Math.abs(other.getHeight() - portal.getHeight()) >= 1e-6) {
                continue;
            }
            if (Math.abs(Math.abs(other.getAxisW().dot(portal.getAxisW())) - 1.0) < 1e-6) {
                return true;
            }
        }
        return false;
    }

    /** The ship the portal is mounted on, if any. */
    @Nullable
    private static ServerSubLevel carrierOf(Portal portal) {
        // tick compares this by reference with the carrier stored at creation to detect a change
        // of mount.
        var mount = IPShipPortalAnchors.mountFor(portal);
        return mount == null ? null : mount.source();
    }

    /**
     * Why a portal gets no rim, or {@code null} when it gets one. Samples just outside each
     * edge on both sides of the portal plane, in the carrier's local frame when there is one.
     */
    @Nullable
    private static String noRimReason(ServerLevel level, Portal portal,
                                      @Nullable ServerSubLevel carrier) {
        // samples[0] counts points solid on exactly one side, samples[1] points solid on both
        // sides, and samples[2] all points. Any one-sided point rejects the portal as set into
        // terrain, and all points being two-sided rejects it as framed.
        var origin = portal.getOriginPos();
        var normal = portal.getNormal().normalize();
        var w = portal.getAxisW().normalize();
        var h = portal.getAxisH().normalize();
        // Once converted, the block lookups below use these coordinates directly, so a mounted
        // portal is sampled in its carrier's block space.
        if (carrier != null) {
            Pose3dc pose = carrier.logicalPose();
            origin = pose.transformPositionInverse(origin);
            normal = pose.transformNormalInverse(normal);
            w = pose.transformNormalInverse(w);
            h = pose.transformNormalInverse(h);
        }
        var halfW = portal.getWidth() * 0.5;
        var halfH = portal.getHeight() * 0.5;
        // [solid on one side only, solid on both sides, total]
        var samples = new int[3];
        // Each edge gets its outward direction and the other axis to sweep along: the left and
        // right edges sweep h over halfH, and the top and bottom edges sweep w over halfW.
        sampleEdge(level, origin.add(w.scale(halfW)), w, normal, h, halfH, samples);
        sampleEdge(level, origin.add(w.scale(-halfW)), w.scale(-1.0), normal, h, halfH, samples);
        sampleEdge(level, origin.add(h.scale(halfH)), h, normal, w, halfW, samples);
        sampleEdge(level, origin.add(h.scale(-halfH)), h.scale(-1.0), normal, w, halfW, samples);
        if (samples[0] > 0) {
            return "it is set into terrain";
        }
        // For example, 12 samples that are all two-sided give a frame, while 12 samples with only
        // 4 two-sided and none one-sided give a rim.
        return samples[1] == samples[2] ? "it has a frame" : null;
    }

    /** Samples points along one edge, half a block outward, on both sides of the portal plane. */
    private static void sampleEdge(ServerLevel level, Vec3 centre, Vec3 outward, Vec3 n,
                                   Vec3 alongAxis, double alongHalf, int[] s) {
        // One step per block of edge length, clamped to 1..64. Because i runs from 0 to steps
        // inclusive, a 3-block edge (alongHalf 1.5) gets 3 steps and 4 points at a = -1, -1/3, 1/3
        // and 1.
        int steps = (int) Math.max(1, Math.min(64, Math.ceil(2.0 * alongHalf)));
        for (int i = 0; i <= steps; i++) {
            var a = 2.0 * i / steps - 1.0;
            // The point lies half a block beyond the edge, at fraction a of the half length along
            // it.
            var p = centre.add(outward.scale(0.5)).add(alongAxis.scale(alongHalf * a));
            boolean front = isSolid(level, p.add(n.scale(WIDTH)));
            boolean back = isSolid(level, p.add(n.scale(-WIDTH)));
            // Ship blocks are consulted only when the world has nothing solid on either side.
            if (!front && !back && isShipSolid(level, p.add(n.scale(WIDTH)))
                && isShipSolid(level, p.add(n.scale(-WIDTH)))) {
                // Ship blocks on both sides count as a frame.
                front = true;
                back = true;
            }
            if (front != back) {
                s[0]++;
            } else if (front) {
                s[1]++;
            }
            s[2]++;
        }
    }

    /**
     * Unloaded positions count as empty, and any non-empty collision shape counts as solid,
     * partial blocks included.
     */
    private static boolean isSolid(ServerLevel level, Vec3 p) {
        var bp = BlockPos.containing(p);
        return level.isLoaded(bp) && !level.getBlockState(bp).getCollisionShape(level, bp).isEmpty();
    }

    /**
     * Whether a ship's block at this world point has a collision shape.
     */
    private static boolean isShipSolid(ServerLevel level, Vec3 p) {
        // Finds ships whose bounds contain the point, using a zero-size box, then maps the point
        // into each ship's local frame and tests that block in the same level. Removed ships and
        // unloaded local positions are skipped.
        for (SubLevel ship : Sable.HELPER.getAllIntersecting(level, new BoundingBox3d(p, p))) {
            var local = ship.logicalPose().transformPositionInverse(p);
            var bp = BlockPos.containing(local);
            if (ship.isRemoved() || !level.isLoaded(bp)) {
                continue;
            }
            if (!level.getBlockState(bp).getCollisionShape(level, bp).isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether the rim's pipeline and scene are still the level's current ones.
     */
    private static boolean isLive(Rim rim) {
        // The pipeline is compared by reference and the scene handle by value, so a replaced
        // physics system or a recreated scene makes every older rim dead.
        return pipelineOf(rim.level) == rim.pipeline && RapierExt.sceneHandle(rim.level) == rim.scene;
    }

    @Nullable
    private static PhysicsPipeline pipelineOf(ServerLevel level) {
        var system = SubLevelPhysicsSystem.get(level);
        return system == null ? null : system.getPipeline();
    }

    /**
     * Writes the portal's current pose as the rim's transform.
     */
    private static void place(Rim rim) {
        // Records the pose before writing it, so tick can detect later motion from these fields
        // and anchor can read rim.origin.
        var portal = rim.portal;
        rim.origin = portal.getOriginPos();
        rim.axisW = portal.getAxisW();
        rim.axisH = portal.getAxisH();
        var rotation = rotationOf(rim);
        RapierExt.setPortalRimTransform(rim.scene, rim.id,
            rim.origin.x, rim.origin.y, rim.origin.z,
            rotation.x, rotation.y, rotation.z, rotation.w);
    }

    /**
     * The rim's rotation: x along the portal's width axis, y along its normal, both flipped so
     * that the normal's dominant component is positive.
     */
    private static Quaterniond rotationOf(Rim rim) {
        // Builds a matrix whose columns are x, y and z = x × y, and converts it to a quaternion.
        // Because the normalized basis goes into setFromNormalized, the width axis must be
        // perpendicular to the normal. Negating both x and y leaves z unchanged, so the result
        // remains a proper rotation. For example, normal (0, -1, 0) has dominant component -1, so
        // both axes are negated.
        var x = rim.axisW.normalize();
        var y = rim.portal.getNormal().normalize();
        double ax = Math.abs(y.x);
        double ay = Math.abs(y.y);
        double az = Math.abs(y.z);
        // Ties prefer y, then x, then z.
        double dom = (ay >= ax && ay >= az) ? y.y : (ax >= az ? y.x : y.z);
        if (dom < 0.0) {
            x = x.scale(-1.0);
            y = y.scale(-1.0);
        }
        var z = x.cross(y).normalize();
        return new Quaterniond().setFromNormalized(new Matrix3d(
            x.x, x.y, x.z,
            y.x, y.y, y.z,
            z.x, z.y, z.z));
    }

    /**
     * Anchors the rim to the carrier, with its pose in the carrier's local frame.
     */
    private static void anchor(Rim rim, ServerSubLevel carrier) {
        // Expresses the rim relative to the carrier: t = conj(q_c)·(origin − p_c) and q =
        // conj(q_c)·q_rim, using only the pose's position and orientation.
        var pose = carrier.logicalPose();
        var inverse = new Quaterniond(pose.orientation()).conjugate();
        var t = inverse.transform(new Vector3d(
            rim.origin.x - pose.position().x(),
            rim.origin.y - pose.position().y(),
            rim.origin.z - pose.position().z()));
        // mul changes inverse in place, so this step must follow the transform that produced t.
        var q = inverse.mul(rotationOf(rim)).normalize();
        RapierExt.setPortalRimAnchor(rim.scene, rim.id, carrier.getRuntimeId(),
            t.x, t.y, t.z, q.x, q.y, q.z, q.w);
    }
}
