/*
 * Holds the global switch for ships straddling portals, and the server-side entry points the rest
 * of the feature calls through. Switching off closes every session in IPStraddleSessions and then
 * clears the controller frames, rims, crossing detector and companions, while clearState resets
 * every subsystem whatever the switch says. Each server tick runs the debug trace, controller,
 * seat and sync passes in that order. The image helpers walk the live sessions and map each ship's
 * bounding box into the destination level through the session's IPPortalSimilarity. That mapped
 * box then serves for region lists, block-change wake-ups and viewer lookups.
 */
package velretix.imm_ptl.core.compat.sable_straddle;

import com.mojang.logging.LogUtils;

import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;

import velretix.imm_ptl.core.compat.sable_integration.IPPymCompat;
import velretix.imm_ptl.core.compat.sable_integration.IPShipJoints;
import velretix.imm_ptl.core.compat.sable_physics.IPPhysicsBackend;
import velretix.imm_ptl.core.portal.Portal;

/**
 * The switch and entry points of ships straddling portals.
 *
 * <ul>
 *   <li>on by default; only available while the ipa_rapier backend is active.</li>
 *   <li>{@code -Dip_aeronautics.straddle=false} or {@code /ip_aeronautics straddle off}.</li>
 * </ul>
 */
public final class IPStraddle {
	private IPStraddle() {}
	
	private static final Logger LOGGER = LogUtils.getLogger();
	
	public static final String ENABLE_PROPERTY = "ip_aeronautics.straddle";
	/**
	 * Only the literal value false, in any case, turns the feature off. An unset property makes
	 * getProperty return null, and equalsIgnoreCase(null) is false, so the feature starts on.
	 * Volatile, so a write from setEnabled is seen by every later read on any thread.
	 */
	private static volatile boolean enabled = !"false".equalsIgnoreCase(System.getProperty(ENABLE_PROPERTY));
	
	private static volatile boolean debugOutline;
	
	/**
	 * Test mode: every portal is treated as scaled.
	 */
	public static final boolean SCALED_IMAGES_TEST =
		Boolean.getBoolean("ip_aeronautics.debug.scaledImages");
	
	/**
	 * Whether {@code portal} changes scale while pym is loaded; always
	 * true in {@link #SCALED_IMAGES_TEST} mode.
	 */
	public static boolean straddlesScaledPortal(Portal portal) {
		// Test mode returns true before the pym check, so scaled handling runs even without pym
		// loaded.
		return SCALED_IMAGES_TEST
			|| (IPPymCompat.isLoaded() && portal.isTeleportChangesScale());
	}
	
	// regions
	
	/**
	 * Whether {@code ship} has any straddle session.
	 */
	public static boolean straddles(SubLevel ship) {
		return IPStraddleSessions.anyOfShip(ship.getUniqueId());
	}
	
	/**
	 * A far-half image's region in the destination dimension.
	 */
	public record FarSide(ServerLevel dest, IPPortalSimilarity map, double[] region) {
		/**
		 * Inside when the depth along the region's normal lies in
		 * {@code (0, r[15]]} and both lateral offsets are within their
		 * half extents {@code r[9]} and {@code r[13]}.
		 */
		public boolean contains(double x, double y, double z) {
			// The array holds the origin in r[0..2], the depth normal in r[3..5], the first
			// lateral axis in r[6..8] with half extent r[9], the second in r[10..12] with half
			// extent r[13], and the depth limit in r[15]. Example: with origin 0,0,0, normal 0,0,1
			// and r[15] = 4, a point at z = 4 is inside, but z = 0 is outside because depth 0
			// fails the strict lower bound.
			double[] r = region;
			double dx = x - r[0];
			double dy = y - r[1];
			double dz = z - r[2];
			double depth = dx * r[3] + dy * r[4] + dz * r[5];
			if (depth <= 0 || depth > r[15]) {
				return false;
			}
			return Math.abs(dx * r[6] + dy * r[7] + dz * r[8]) <= r[9]
				&& Math.abs(dx * r[10] + dy * r[11] + dz * r[12]) <= r[13];
		}
	}
	
	/**
	 * All far-half sides of {@code ship}'s live sessions that have a clip
	 * region; {@code List.of()} when there are none.
	 */
	public static List<FarSide> farSidesOf(SubLevel ship) {
		List<FarSide> result = List.of();
		// Every session key is scanned and only those whose ship UUID matches are kept, so the
		// cost grows with the total number of sessions, not with this ship's.
		for (IPStraddleSessions.Key key : IPStraddleSessions.keys()) {
			if (!key.ship().equals(ship.getUniqueId())) {
				continue;
			}
			IPStraddleSessions.Session s = IPStraddleSessions.get(key);
			// Sessions without a clip region, or whose ship has been removed, add no side. The
			// empty result is the immutable List.of(), so callers must not add to it.
			if (s != null && s.realClip != null && !s.ship.isRemoved()) {
				// allocate lazily: the common no-image case returns List.of()
				if (result.isEmpty()) {
					result = new ArrayList<>(1);
				}
				result.add(new FarSide(s.dest, s.map, s.realClip));
			}
		}
		return result;
	}
	
	// state
	
	public static boolean isAvailable() {
		// Both the switch and the ipa_rapier backend must be on. isEnabled alone can report on
		// while no ship can straddle.
		return enabled && IPPhysicsBackend.isOwnBackendActive();
	}
	
	public static boolean isEnabled() {
		return enabled;
	}
	
	public static void setEnabled(MinecraftServer server, boolean value) {
		// Setting the current value returns before any teardown or logging, so switching off twice
		// runs the cleanup once.
		if (enabled == value) {
			return;
		}
		enabled = value;
		if (!value) {
			// Sessions are closed first, then the frames and caches are cleared. A sync pass then
			// runs at once on the emptied state instead of waiting for the next tick.
			IPStraddleSessions.closeAll("straddling switched off");
			IPStraddleController.releaseFrames(server);
			IPPortalRims.clearAll();
			IPShipCrossingDetector.reset();
			IPStraddleCompanions.reset();
			IPStraddleSync.tick(server);
		}
		LOGGER.info("[IPStraddle] straddling switched {}", value ? "on" : "off");
	}
	
	public static boolean isDebugOutline() {
		return debugOutline;
	}
	
	public static void setDebugOutline(boolean value) {
		debugOutline = value;
	}
	
	// lifecycle
	
	public static void clearState() {
		// Resets every subsystem unconditionally, including joints, debug trace, seats and
		// shields, which setEnabled(false) leaves alone. Sessions are reset here rather than
		// closed with a reason.
		IPStraddleSessions.reset();
		IPShipCrossingDetector.reset();
		IPStraddleController.reset();
		IPShipJoints.reset();
		IPPortalRims.reset();
		IPStraddleDebugTrace.reset();
		IPStraddleSync.reset();
		IPStraddleCompanions.reset();
		IPStraddleSeats.clearState();
		IPStraddleShields.reset();
	}
	
	public static void onServerStarted() {
		if (!IPPhysicsBackend.isOwnBackendActive()) {
			LOGGER.info("[IPStraddle] ships cannot straddle portals: the ipa_rapier physics backend is not active");
		}
		else {
			LOGGER.info("[IPStraddle] ships straddling portals: {} (/ip_aeronautics straddle on|off)",
				enabled ? "on" : "off");
		}
	}
	
	public static void tick(MinecraftServer server, long gameTime) {
		IPStraddleDebugTrace.tick(server, gameTime);
		IPStraddleController.tick(server, gameTime);
		IPStraddleSeats.tick(server);
		IPStraddleSync.tick(server);
		if (debugOutline) {
			IPStraddleDebugOutline.draw(gameTime);
		}
	}
	
	// image world extras
	
	/**
	 * The world-space boxes of the images in {@code level}, inflated by
	 * two blocks.
	 */
	public static List<AABB> imageRegionsIn(ServerLevel level) {
		List<AABB> result = new ArrayList<>();
		IPStraddleSessions.forEach(s -> {
			// Only sessions whose destination is this exact level object, and whose ship is still
			// present, count. Each mapped box is grown by two blocks on every side.
			if (s.dest != level || s.ship.isRemoved()) {
				return;
			}
			BoundingBox3dc b = s.ship.boundingBox();
			result.add(mapBounds(s.map, b).inflate(2));
		});
		return result;
	}
	
	/**
	 * Wakes the ships whose image region in {@code level} touches the
	 * changed block.
	 */
	public static void wakeImagesAt(ServerLevel level, int x, int y, int z) {
		IPStraddleSessions.forEach(s -> {
			if (s.dest != level || s.ship.isRemoved()) {
				return;
			}
			AABB region = mapBounds(s.map, s.ship.boundingBox());
			// The block's unit cube is grown by 0.1 on each side, so a region that only touches
			// one of its faces still counts as intersecting.
			if (!region.intersects(x - 0.1, y - 0.1, z - 0.1,
				x + 1.1, y + 1.1, z + 1.1)) {
				return;
			}
			// The wake-up goes to the physics system of the session's source level, not to level.
			// A source level with no system is skipped.
			SubLevelPhysicsSystem system =
				SubLevelPhysicsSystem.get(s.source);
			if (system != null) {
				system.getPipeline().wakeUp(s.ship);
			}
		});
	}
	
	/**
	 * How far around an image's mapped bounds players are counted as its viewers.
	 */
	private static final double FAR_HALF_VIEW_DISTANCE = 96.0;
	
	/**
	 * Visits the destination-side players near the image of every live
	 * session of {@code ship}, skipping same-dimension sessions.
	 */
	public static void forEachFarHalfViewer(ServerSubLevel ship, Consumer<ServerPlayer> viewer) {
		IPStraddleSessions.forEach(s -> {
			// Ships are matched by identity, and a session whose destination equals its source is
			// skipped.
			if (s.ship != ship || s.dest == s.source) {
				return;
			}
			// A player counts when inside the mapped bounds grown by 96 blocks on every side. The
			// visit happens once per matching session, so a player near two images of the ship is
			// visited twice.
			AABB area = mapBounds(s.map, ship.boundingBox())
				.inflate(FAR_HALF_VIEW_DISTANCE);
			for (ServerPlayer player : s.dest.players()) {
				if (area.contains(player.position())) {
					viewer.accept(player);
				}
			}
		});
	}
	
	static AABB mapBounds(IPPortalSimilarity mapper, BoundingBox3dc bounds) {
		// All eight corners are mapped and their min and max taken, so a map that rotates or
		// scales still gives a box enclosing the whole ship. Starting from the infinities lets the
		// first corner set both bounds.
		double minX = Double.POSITIVE_INFINITY;
		double minY = Double.POSITIVE_INFINITY;
		double minZ = Double.POSITIVE_INFINITY;
		double maxX = Double.NEGATIVE_INFINITY;
		double maxY = Double.NEGATIVE_INFINITY;
		double maxZ = Double.NEGATIVE_INFINITY;
		for (int i = 0; i < 8; i++) {
			// Bits 0, 1 and 2 of i choose max over min for x, y and z. For i = 5, binary 101, the
			// corner is maxX, minY, maxZ.
			Vec3 corner = mapper.mapPoint(new Vec3(
				(i & 1) == 0 ? bounds.minX() : bounds.maxX(),
				(i & 2) == 0 ? bounds.minY() : bounds.maxY(),
				(i & 4) == 0 ? bounds.minZ() : bounds.maxZ()));
			minX = Math.min(minX, corner.x);
			minY = Math.min(minY, corner.y);
			minZ = Math.min(minZ, corner.z);
			maxX = Math.max(maxX, corner.x);
			maxY = Math.max(maxY, corner.y);
			maxZ = Math.max(maxZ, corner.z);
		}
		return new AABB(minX, minY, minZ, maxX, maxY, maxZ);
	}
}
