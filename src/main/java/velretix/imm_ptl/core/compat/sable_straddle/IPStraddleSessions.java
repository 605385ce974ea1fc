/*
 * Tracks ships that pass through portals as straddle sessions, each keyed by the ship's unique id
 * and the portal's UUID and held in one static map. openOrRefresh opens a session by creating a
 * native image collider of the ship's body in the destination scene, records it in the saved
 * sessions, sends the anchor and pushes clip regions; a later call on the same key refreshes it in
 * place. Each session clips the real body on the source side of the aperture and the image on the
 * destination side, and ghost boxes per ship are appended to both. close and closeAll undo the
 * native collider and re-push the ship's remaining real regions, so the source scene always
 * reflects only the sessions still in the map.
 */
package velretix.imm_ptl.core.compat.sable_straddle;

import com.mojang.logging.LogUtils;

import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import garleto.rapier.RapierExt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaterniondc;
import org.slf4j.Logger;

import velretix.imm_ptl.core.compat.ship_portals.IPShipPortalAnchors;
import velretix.imm_ptl.core.portal.Portal;

/// Holds the live straddle sessions and everything that edits a session in place.
final class IPStraddleSessions {
    private static final Logger LOGGER = LogUtils.getLogger();
    static final double APERTURE_MARGIN = 0.5;
    /// Fixed skin value written into every clip region.
    private static final double CLIP_SKIN = 0.001;

    /**
     * Record equality on both UUIDs means SESSIONS holds at most one session per ship and portal
     * pair.
     */
    record Key(UUID ship, UUID portal) {
    }

    /// A live straddle session: one ship passing through one portal.
    static final class Session {
        final Key key;
        /**
         * Compared by identity (==), not by id, in openOrRefresh, setGhosts and
         * pushRealClipRegions.
         */
        final ServerSubLevel ship;
        final Portal portal;
        /**
         * Level the real ship is in; its scene receives the real clip regions.
         */
        final ServerLevel source;
        /**
         * Resolved from the portal's destination dimension when the session opens; its scene holds
         * the image collider.
         */
        final ServerLevel dest;
        /// The ship's runtime body id.
        final int bodyId;
        /// The portal's current map; refreshed by [#refreshIfMoved].
        IPPortalSimilarity map;
        /// The rigid part of [#map].
        IPPortalIsometry isometry;
        /**
         * The normal supplied by the caller, not read from the portal; it orients both clip
         * regions and feeds the aperture-moved test.
         */
        Vec3 normal;
        /**
         * Cached portal origin, compared against the live origin to detect a moved aperture.
         */
        Vec3 origin;
        /// The source-side clip region last computed for this session.
        double[] realClip;
        /// Native handle of the destination image collider; -1 until created.
        long imageHandle = -1L;
        /// The ship scale the current image collider was built for; see
        /// [#rebuildImageIfResized].
        double imageShipScale = 1.0;
        /// Bumped whenever an unmounted session's map or aperture moves.
        int version;
        /// Unique per created session, taken from a global counter.
        final long serial = ++lastSerial;
        /// The tick the session opened on.
        long openedTick;
        /// Added onto the natural clip depth; see [#setExtraDepth].
        double extraDepth;
        /// Whether the image collider was built as a scaled collider.
        boolean scaledImage;
        /// The portal's carrier ships, or null when the portal is not mounted.
        @Nullable
        final IPShipPortalAnchors.Mount mount;

        /**
         * Private, so only openOrRefresh builds sessions; the rigid part is derived from the map
         * here and must be re-derived whenever map changes.
         */
        private Session(Key key, ServerSubLevel ship, Portal portal,
                        ServerLevel source, ServerLevel dest, IPPortalSimilarity map,
                        Vec3 normal, @Nullable IPShipPortalAnchors.Mount mount) {
            this.key = key;
            this.ship = ship;
            this.portal = portal;
            this.source = source;
            this.dest = dest;
            // Captured once so a later call can tell that the same unique id now belongs to a
            // reloaded body with a new runtime id.
            this.bodyId = ship.getRuntimeId();
            this.map = map;
            this.isometry = map.rigid();
            this.normal = normal;
            this.origin = portal.getOriginPos();
            this.mount = mount;
        }
    }

    /**
     * A HashMap, so iteration order is unspecified; pushRealClipRegions emits real regions in this
     * order.
     */
    private static final Map<Key, Session> SESSIONS = new HashMap<>();
    /**
     * Only ever incremented; reset does not clear it, so serials stay unique across resets.
     */
    private static long lastSerial;
    /// Ghost boxes per ship id, registered through [#setGhosts].
    private static final Map<UUID, List<AABB>> GHOSTS = new HashMap<>();
    /// Inflation applied to each ghost block box.
    private static final double GHOST_MARGIN = 0.1;
    /// Close reason that keeps the saved session record.
    static final String SHIP_GONE = "ship gone";
    /**
     * Set on the first mismatch and never cleared, not even by reset.
     */
    private static boolean warnedMismatch;

    private IPStraddleSessions() {}

    /// The portal as a map: rigid when the portal is unscaled, a similarity otherwise.
    static IPPortalSimilarity mapOf(Portal portal) {
        // Scales within 1e-4 of one count as unscaled, so a portal of scale 1.00005 yields a rigid
        // map and a plain image collider.
        if (Math.abs(portal.getScale() - 1.0) <= 1e-4) {
            return IPPortalSimilarity.rigid(IPPortalIsometry.of(portal));
        }
        return IPPortalSimilarity.of(portal);
    }

    static boolean anyOfShip(UUID shipId) {
        // Linear scan over all keys; true when any portal currently holds this ship.
        return SESSIONS.keySet().stream().anyMatch(key -> key.ship().equals(shipId));
    }

    static boolean anyFrom(Level level) {
        for (Session session : SESSIONS.values()) {
            // Levels are compared by identity.
            if (session.source == level) return true;
        }
        return false;
    }

    static boolean has(Key key) {
        return SESSIONS.containsKey(key);
    }

    @Nullable
    static Session get(Key key) {
        return SESSIONS.get(key);
    }

    /// A snapshot of the live keys (callers may close sessions mid-iteration).
    static List<Key> keys() {
        return new ArrayList<>(SESSIONS.keySet());
    }

    /**
     * Iterates the live values, so the visitor must not open or close sessions; use keys() for
     * that.
     */
    static void forEach(Consumer<Session> visitor) {
        for (Session session : SESSIONS.values()) {
            visitor.accept(session);
        }
    }

    /// Opens the session for (ship, portal), or refreshes an existing one in place.
    /// Returns whether a live session exists after the call.
    static boolean openOrRefresh(ServerSubLevel ship, Portal portal,
                                 ServerLevel source, Vec3 normal, long tick) {
        // Built fresh each call; record equality finds the existing session.
        Key key = new Key(ship.getUniqueId(), portal.getUUID());
        Session existing = SESSIONS.get(key);
        if (existing != null) {
            // Either a different ship object or a changed runtime id means the stored image
            // collider belongs to a body that is gone.
            if (existing.ship != ship || existing.bodyId != ship.getRuntimeId()) {
                // The same id now names a different body: the held image belongs to the old one.
                close(key, "ship reloaded");
            } else if (sameCarriers(existing.mount, IPShipPortalAnchors.mountFor(portal))) {
                // Same body and same carriers: the session is kept and only updated.
                refreshIfMoved(existing, portal, normal);
                // A resized ship needs a new image collider, not a moved one.
                rebuildImageIfResized(existing);
                return true;
            } else {
                // The portal's carrier ships changed under the session.
                close(key, "the ships carrying the portal changed");
            }
        }
        // When the destination dimension is missing, returns false; a session closed above stays
        // closed.
        ServerLevel dest = source.getServer().getLevel(portal.getDestDim());
        if (dest == null) return false;
        long sourceScene = RapierExt.sceneHandle(source);
        long destScene = RapierExt.sceneHandle(dest);
        // A zero handle means the level has no scene, so no collider can be made on either side.
        if (sourceScene == 0L || destScene == 0L) return false;
        // Portals carried by this ship are broken before it goes through a portal.
        IPShipPortalAnchors.shatterCarriedPortals(ship.getUniqueId(),
            "its ship is going through a portal");
        // The map is computed after the shatter, though the shatter only changes mounts.
        IPPortalSimilarity map = mapOf(portal);
        // Only logs a warning on disagreement; the session still opens with this map.
        checkAgainstPortal(map, portal);
        // Read after the shatter, which may have changed the portal's mount.
        IPShipPortalAnchors.Mount mount = IPShipPortalAnchors.mountFor(portal);
        Session session = new Session(key, ship, portal, source, dest,
            map, normal, mount);
        // The session is not yet in SESSIONS, so these fields can be set without any push
        // happening.
        session.openedTick = tick;
        session.scaledImage = map.isScaled();
        // Recorded so rebuildImageIfResized can detect a later scale change.
        session.imageShipScale = IPShipScale.of(ship.logicalPose());
        Vec3 t = map.translation();
        Quaterniondc q = map.rotation();
        try {
            // A scaled map selects the scaled collider and passes the map's scale; the choice is
            // kept in scaledImage for later rebuilds.
            session.imageHandle = map.isScaled()
                ? RapierExt.createScaledImageCollider(destScene, session.bodyId,
                t.x, t.y, t.z, q.x(), q.y(), q.z(), q.w(), map.scale())
                : RapierExt.createImageCollider(destScene, session.bodyId,
                t.x, t.y, t.z, q.x(), q.y(), q.z(), q.w());
        } catch (RuntimeException e) {
            // A native failure while creating the image means no session.
            LOGGER.error("[IPStraddle] the image of ship {} (body {}) in {} failed "
                    + "natively; no session: {}",
                ship.getUniqueId(), session.bodyId, dest.dimension().location(), e.getMessage());
            return false;
        }
        if (session.imageHandle < 0L) {
            // The scene refused the collider: no session.
            LOGGER.warn("[IPStraddle] could not create the image of ship {} (body {}) in {}; no session",
                ship.getUniqueId(), session.bodyId, dest.dimension().location());
            return false;
        }
        // Stored only after the collider exists, so every failure above leaves no session and no
        // saved record, though carried portals are already shattered.
        SESSIONS.put(key, session);
        // The saved record is removed again by close for every reason except SHIP_GONE.
        IPStraddleSavedSessions.of(source.getServer()).add(key.ship(), key.portal());
        IPMountedStraddle.sendAnchor(session, destScene);
        // Must follow the put, because pushRealClipRegions collects realClip values by scanning
        // SESSIONS.
        applyClipRegions(session, portal);
        LOGGER.info("[IPStraddle] ship {} straddles portal {} ({} -> {}, facing {}){}: image collider {}",
            ship.getUniqueId(), portal.getUUID(),
            source.dimension().location(), dest.dimension().location(),
            portal.getNormal(),
            (isIdentity(q) ? "" : " (rotated)")
                + (map.isScaled() ? " (scale " + map.scale() + ")" : ""),
            session.imageHandle);
        return true;
    }

    /// Rebuilds a session's destination image when its ship's scale changed since the
    /// collider was built (see [#imageShipScale]). The new image exists before the old
    /// one is removed.
    private static void rebuildImageIfResized(Session session) {
        // Compared against the scale the current collider was built for, with a 1e-6 tolerance.
        double scale = IPShipScale.of(session.ship.logicalPose());
        if (Math.abs(scale - session.imageShipScale) <= 1e-6) return;
        long destScene = RapierExt.sceneHandle(session.dest);
        if (destScene == 0L) return; // no scene: a later refresh retries
        IPPortalSimilarity map = session.map;
        Vec3 t = map.translation();
        Quaterniondc q = map.rotation();
        final long handle;
        try {
            // Uses the collider kind fixed at open time, not the current map's isScaled.
            handle = session.scaledImage
                ? RapierExt.createScaledImageCollider(destScene, session.bodyId,
                t.x, t.y, t.z, q.x(), q.y(), q.z(), q.w(), map.scale())
                : RapierExt.createImageCollider(destScene, session.bodyId,
                t.x, t.y, t.z, q.x(), q.y(), q.z(), q.w());
        } catch (RuntimeException e) {
            // The old image stays in use.
            LOGGER.warn("[IPStraddle] could not remake the image of resized ship {}: {}",
                session.ship.getUniqueId(), e.getMessage());
            return;
        }
        // When the scene refuses, the old collider and old imageShipScale stay, so the next
        // refresh tries again.
        if (handle < 0L) return;
        // Removed only after the replacement exists, so the body never lacks an image.
        RapierExt.removeImageCollider(destScene, session.bodyId, session.imageHandle);
        LOGGER.info("[IPStraddle] ship {} resized from {} to {} while straddling portal {}: "
                + "image remade ({} -> {})",
            session.ship.getUniqueId(),
            String.format("%.3f", session.imageShipScale), String.format("%.3f", scale),
            session.portal.getUUID(), session.imageHandle, handle);
        session.imageHandle = handle;
        session.imageShipScale = scale;
        // The new handle needs its anchor and clip regions, since both were set on the old handle.
        IPMountedStraddle.sendAnchor(session, destScene);
        applyClipRegions(session, session.portal);
    }

    /// Two mounts match when their source/destination carrier instances are the same
    /// objects (both absent also matches).
    private static boolean sameCarriers(@Nullable IPShipPortalAnchors.Mount a,
                                        @Nullable IPShipPortalAnchors.Mount b) {
        // Both null matches; exactly one null does not.
        if (a == null || b == null) return a == b;
        // Carriers are compared by identity, so a reloaded carrier object counts as a change.
        return a.source() == b.source() && a.destination() == b.destination();
    }

    /// Removes one session and logs why; closing a missing session does nothing.
    static void close(Key key, String reason) {
        // Removed before the re-push below, so pushRealClipRegions no longer includes this
        // session's region.
        Session session = SESSIONS.remove(key);
        if (session == null) return;
        // A gone ship keeps its saved session record.
        if (!SHIP_GONE.equals(reason)) {
            IPStraddleSavedSessions.of(session.source.getServer()).remove(key.ship(), key.portal());
        }
        // Without a destination scene the collider removal is skipped, while the session is still
        // dropped.
        long destScene = RapierExt.sceneHandle(session.dest);
        if (destScene != 0L) {
            RapierExt.removeImageCollider(destScene, session.bodyId, session.imageHandle);
        }
        // A removed ship gets no re-push of its regions.
        if (!session.ship.isRemoved()) {
            // Re-push the ship's real clip regions without this session.
            pushRealClipRegions(session.ship, session.source, session.bodyId);
        }
        LOGGER.info("[IPStraddle] ship {} left portal {}: {}",
            session.ship.getUniqueId(), session.portal.getUUID(), reason);
    }

    /// Closes every live session through [#close] with one shared reason.
    static void closeAll(String reason) {
        // Iterates a copy because close removes entries from SESSIONS.
        for (Key key : keys()) {
            close(key, reason);
        }
    }

    /// Drops all state without native teardown.
    static void reset() {
        // Native colliders and saved records are left as they are; lastSerial and warnedMismatch
        // are kept.
        SESSIONS.clear();
        GHOSTS.clear();
    }

    /// Re-reads the portal's map and updates the session in place when the map or the
    /// aperture moved; mounted sessions are always updated.
    private static void refreshIfMoved(Session session, Portal portal, Vec3 normal) {
        // The map is rebuilt from the portal every call and compared with sameAs.
        IPPortalSimilarity fresh = mapOf(portal);
        boolean isometryMoved = !fresh.sameAs(session.map);
        // Either side being scaled selects the scaled prefix setter.
        boolean scaled = fresh.isScaled() || session.map.isScaled();
        // The 1e-10 thresholds are squared distances, so moves under about 1e-5 blocks are
        // ignored.
        boolean apertureMoved =
            session.origin.distanceToSqr(portal.getOriginPos()) > 1e-10
                || session.normal.distanceToSqr(normal) > 1e-10;
        // Mounted sessions never return early, because their carriers may move while the portal
        // map stays the same.
        if (!isometryMoved && !apertureMoved && session.mount == null) return;
        session.map = fresh;
        session.isometry = fresh.rigid();
        session.normal = normal;
        session.origin = portal.getOriginPos();
        // The version counts changes only for unmounted sessions.
        if (session.mount == null) {
            // Only unmounted sessions bump the version.
            session.version++;
        }
        // Mounted images are repositioned through the anchor rather than by moving the collider's
        // prefix.
        if (session.mount != null) {
            IPMountedStraddle.sendAnchor(session, RapierExt.sceneHandle(session.dest));
        } else if (isometryMoved) {
            // Move the image collider to the new map.
            long destScene = RapierExt.sceneHandle(session.dest);
            if (destScene != 0L) {
                Vec3 t = fresh.translation();
                Quaterniondc q = fresh.rotation();
                // A scaled old or new map uses the scaled setter, so switching back to unscaled
                // still writes scale 1 explicitly.
                if (scaled) RapierExt.setImagePrefixScaled(destScene, session.imageHandle,
                    t.x, t.y, t.z, q.x(), q.y(), q.z(), q.w(), fresh.scale());
                else RapierExt.setImagePrefix(destScene, session.imageHandle,
                    t.x, t.y, t.z, q.x(), q.y(), q.z(), q.w());
            }
        }
        // Any move re-pushes the clip regions.
        applyClipRegions(session, portal);
    }

    /// Sets a session's [#extraDepth] and re-pushes its clip regions.
    static void setExtraDepth(Key key, double extraDepth) {
        Session session = SESSIONS.get(key);
        // Exact equality skips the re-push when nothing changes.
        if (session == null || session.extraDepth == extraDepth) return;
        session.extraDepth = extraDepth;
        applyClipRegions(session, session.portal);
    }

    private static void applyClipRegions(Session session, Portal portal) {
        // Natural depth grows with the ship's size and scale, see clipDepth.
        double depth = clipDepth(session.ship) + session.extraDepth;
        // Half-extents get a 0.5 margin beyond the aperture: a portal 2 wide gives halfW 1.5.
        double halfW = portal.getWidth() * 0.5 + 0.5;
        double halfH = portal.getHeight() * 0.5 + 0.5;
        // Stored on the session before the push, since pushRealClipRegions reads it from SESSIONS.
        session.realClip = clipRegion(session.origin, session.normal, portal.getAxisW(), portal.getAxisH(), halfW,
            halfH, depth);
        pushRealClipRegions(session.ship, session.source, session.bodyId);
        IPPortalSimilarity map = session.map;
        // The aperture is carried into destination coordinates; lengths scale with the map, so
        // depth 10 through scale 2 becomes 20.
        double[] imageClip = imageClipRegions(map.mapPoint(session.origin), map.mapDirection(session.normal),
            map.mapDirection(portal.getAxisW()), map.mapDirection(portal.getAxisH()), map.mapLength(halfW),
            map.mapLength(halfH), map.mapLength(depth));
        long destScene = RapierExt.sceneHandle(session.dest);
        if (destScene != 0L) {
            // Ghost boxes are mapped through the same map as the aperture, so they line up with
            // the image.
            double[] regions = concat(imageClip, ghostRegions(session.ship.getUniqueId(), map));
            // A mount without a destination carrier falls back to plain world-frame regions.
            if (session.mount != null && session.mount.destination() != null) {
                // Mounted: the regions travel in the destination carrier's frame.
                ServerSubLevel carrier = session.mount.destination();
                RapierExt.setAnchoredClipRegions(destScene, session.bodyId, session.imageHandle,
                    carrier.getRuntimeId(), IPMountedStraddle.toCarrierFrame(carrier, regions));
            } else {
                RapierExt.setImageClipRegions(destScene, session.bodyId, session.imageHandle, regions);
            }
        }
    }

    /// Replaces the ship's ghost boxes with the given frame blocks, then re-pushes the clip
    /// regions of its sessions, or of the ship alone when it has none.
    static void setGhosts(ServerSubLevel ship, ServerLevel level, List<BlockPos> frameBlocks) {
        UUID id = ship.getUniqueId();
        if (frameBlocks.isEmpty()) {
            // An empty list clears the ghosts; when none were registered it returns without
            // re-pushing.
            if (GHOSTS.remove(id) == null) return; // nothing was registered: nothing to clear
        } else {
            List<AABB> boxes = new ArrayList<>(frameBlocks.size());
            for (BlockPos pos : frameBlocks) {
                // Each block box is inflated by 0.1 on every side, so a unit block becomes a
                // 1.2-block cube.
                boxes.add(new AABB(pos).inflate(GHOST_MARGIN));
            }
            GHOSTS.put(id, boxes);
        }
        boolean anySession = false;
        // Re-pushes every session of this ship, which also re-pushes its real regions through
        // pushRealClipRegions.
        for (Session session : SESSIONS.values()) {
            if (session.ship != ship) continue;
            anySession = true;
            applyClipRegions(session, session.portal);
        }
        // A ship without sessions still gets its regions re-pushed, unless it was removed.
        if (!anySession && !ship.isRemoved()) {
            // Without sessions only the ghost regions remain to push, using the ship's current
            // runtime id.
            pushRealClipRegions(ship, level, ship.getRuntimeId());
        }
    }

    /// Drops the ghost sets of ships not in `live`.
    static void retainGhosts(Set<UUID> live) {
        // retainAll on the key-set view removes the matching map entries.
        GHOSTS.keySet().retainAll(live);
    }

    /// Flattens the ship's ghost boxes into clip regions, each starting at its box's min-X
    /// face and facing +X; mapped through `map` when it is non-null.
    private static double[] ghostRegions(UUID shipId, @Nullable IPPortalSimilarity map) {
        List<AABB> boxes = GHOSTS.get(shipId);
        // A ship without ghosts contributes an empty array, which concat appends as nothing.
        if (boxes == null) return new double[0];
        // Each box becomes one 16-double region in the clipRegion layout.
        double[] flat = new double[boxes.size() * 16];
        for (int i = 0; i < boxes.size(); i++) {
            AABB box = boxes.get(i);
            // Example: block (3,4,5) inflates to (2.9,3.9,4.9)–(4.1,5.1,6.1), giving point
            // (2.9,4.5,5.5), halfW 0.6, halfH 0.6, depth 1.2.
            Vec3 point = new Vec3(box.minX, (box.minY + box.maxY) * 0.5, (box.minZ + box.maxZ) * 0.5); // back face midpoint
            Vec3 normal = new Vec3(1, 0, 0);
            Vec3 axisW = new Vec3(0, 1, 0);
            Vec3 axisH = new Vec3(0, 0, 1);
            double halfW = box.getYsize() * 0.5;
            double halfH = box.getZsize() * 0.5;
            double depth = box.getXsize();
            // Null on the source side, where boxes stay in their own frame.
            if (map != null) {
                point = map.mapPoint(point);
                normal = map.mapDirection(normal);
                axisW = map.mapDirection(axisW);
                axisH = map.mapDirection(axisH);
                halfW = map.mapLength(halfW);
                halfH = map.mapLength(halfH);
                depth = map.mapLength(depth);
            }
            System.arraycopy(
                clipRegion(point, normal, axisW, axisH, halfW, halfH, depth), 0, flat, i * 16, 16);
        }
        return flat;
    }

    /// Appends `b` after `a`.
    private static double[] concat(double[] a, double[] b) {
        // An empty `b` returns `a` itself rather than a copy.
        if (b.length == 0) return a;
        double[] out = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }

    /// The image-side clip region: the mapped aperture with its normal flipped, widened on
    /// both axes by the depth.
    private static double[] imageClipRegions(Vec3 point, Vec3 normal, Vec3 axisW, Vec3 axisH,
                                             double halfW, double halfH, double maxLength) {
        // The region faces into the destination; widening by the depth turns halfW 1.5 and depth
        // 10 into halfW 11.5.
        return clipRegion(point, normal.scale(-1), axisW, axisH,
            halfW + maxLength, halfH + maxLength, maxLength);
    }

    /// Pushes the real clip regions of all this ship's sessions, followed by its ghost
    /// regions, to the source scene; relative to the source carrier when a session is
    /// mounted.
    private static void pushRealClipRegions(ServerSubLevel ship, ServerLevel source, int bodyId) {
        // Collects the realClip of every session of this ship, so a ship in two portals is clipped
        // at both.
        List<double[]> regions = new ArrayList<>(2);
        ServerSubLevel carrier = null;
        for (Session session : SESSIONS.values()) {
            // Sessions whose realClip is not yet set are skipped.
            if (session.ship == ship && session.realClip != null) {
                regions.add(session.realClip);
                // The carrier is taken from whichever mounted session is visited last.
                if (session.mount != null && session.mount.source() != null) {
                    carrier = session.mount.source();
                }
            }
        }
        // Flattened into 16 doubles per region, matching the layout of clipRegion.
        double[] flat = new double[regions.size() * 16];
        for (int i = 0; i < regions.size(); i++) {
            System.arraycopy(regions.get(i), 0, flat, i * 16, 16);
        }
        // Without a source scene nothing is pushed, though the regions were still gathered.
        long sourceScene = RapierExt.sceneHandle(source);
        if (sourceScene != 0L) {
            // Ghost regions follow the real regions, unmapped, in the source frame.
            double[] all = concat(flat, ghostRegions(ship.getUniqueId(), null));
            if (carrier != null) {
                // Mounted: the regions travel in the source carrier's frame.
                RapierExt.setAnchoredClipRegions(sourceScene, bodyId, -1L,
                    carrier.getRuntimeId(), IPMountedStraddle.toCarrierFrame(carrier, all));
            } else {
                // An empty array is still pushed, which replaces any earlier regions of this body.
                RapierExt.setClipRegions(sourceScene, bodyId, all);
            }
        }
    }

    /// How far behind the aperture to clip: the plot bounding box diagonal times the
    /// ship's scale, plus 0.5.
    private static double clipDepth(ServerSubLevel ship) {
        // The bounding box is inclusive on both ends, hence the +1 per axis.
        BoundingBox3ic bb = ship.getPlot().getBoundingBox();
        double dx = bb.maxX() - bb.minX() + 1;
        double dy = bb.maxY() - bb.minY() + 1;
        double dz = bb.maxZ() - bb.minZ() + 1;
        // Example: a box from 0 to 3 on each axis gives 4×4×4, diagonal √48 ≈ 6.93, so depth ≈
        // 7.43 at scale 1.
        return Math.sqrt(dx * dx + dy * dy + dz * dz) * IPShipScale.of(ship.logicalPose()) + 0.5;
    }

    /// Layout: point, normal, axisW, halfWidth, axisH, halfHeight, skin, max depth.
    private static double[] clipRegion(Vec3 point, Vec3 normal, Vec3 axisW, Vec3 axisH,
                                       double halfWidth, double halfHeight, double maxLength) {
        // Sixteen doubles; every consumer above copies in blocks of 16 and relies on this order.
        return new double[]{
            point.x, point.y, point.z,
            normal.x, normal.y, normal.z,
            axisW.x, axisW.y, axisW.z, halfWidth,
            axisH.x, axisH.y, axisH.z, halfHeight,
            CLIP_SKIN, maxLength
        };
    }

    private static boolean isIdentity(Quaterniondc q) {
        // |w| near one means no rotation, and checking the absolute value also accepts the
        // equivalent negated quaternion.
        return Math.abs(Math.abs(q.w()) - 1.0) < 1e-9;
    }

    /// Warns once when the map disagrees with the portal's own `transformPoint` at an
    /// off-center probe point.
    private static void checkAgainstPortal(IPPortalSimilarity isometry, Portal portal) {
        // The probe sits off the origin, along the width axis, behind the aperture and raised, so
        // rotation or scale errors that vanish at the origin still show.
        Vec3 probe = portal.getOriginPos()
            .add(portal.getAxisW().scale(1.7))
            .add(portal.getNormal().scale(-2.3))
            .add(0, 0.9, 0);
        double error = isometry.mapPoint(probe).distanceTo(portal.transformPoint(probe));
        // Errors up to 1e-6 blocks are accepted; larger ones are logged for the first portal only.
        if (error > 1e-6 && !warnedMismatch) {
            warnedMismatch = true;
            LOGGER.warn("[IPStraddle] portal {}: image isometry and IP's portal transform differ by {} blocks "
                    + "(logged once)", portal.getUUID(), error);
        }
    }
}
