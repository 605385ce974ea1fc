/*
 * Holds the client's copy of the ship-portal straddles the server reports and resolves them for
 * rendering. RemoteCallables is the entry point: begin opens a session under its (ship, portal)
 * key, mount records the carriers whose poses the session follows, and end retires the session for
 * a short grace period or drops it. Each query first prunes retired sessions. It then resolves
 * every open and retired session against the carriers' current render poses, skipping sessions
 * whose ship copy has moved to another plot. A client cleanup event empties every map, and client
 * ticks and render frames age the handoff latch.
 */
package velretix.imm_ptl.core.compat.sable_straddle.client;

import com.mojang.logging.LogUtils;

import de.nick1st.imm_ptl.events.ClientCleanupEvent;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaterniond;
import org.slf4j.Logger;

import velretix.imm_ptl.core.ClientWorldLoader;
import velretix.imm_ptl.core.IPGlobal;
import velretix.imm_ptl.core.compat.sable_straddle.IPPortalIsometry;
import velretix.imm_ptl.core.compat.sable_straddle.IPPortalSimilarity;
import velretix.imm_ptl.core.compat.sable_straddle.IPShipScale;
import velretix.imm_ptl.core.compat.sable_straddle.IPStraddleCut;
import velretix.q_misc_util.my_util.DQuaternion;

public final class IPStraddleClientSessions {
	private static final Logger LOGGER = LogUtils.getLogger();
	
	/**
	 * origin, normal and the two axes describe the portal rectangle in shipDim, with halfW and
	 * halfH its half extents; map carries points and directions from shipDim into destDim.
	 */
	public record Session(
		UUID ship, ResourceKey<Level> shipDim,
		UUID portal, ResourceKey<Level> destDim,
		Vec3 origin, Vec3 normal, Vec3 axisW, Vec3 axisH,
		double halfW, double halfH,
		IPPortalSimilarity map
	) {
		public Vec3 destOrigin() {
			return map.mapPoint(origin);
		}
		
		public Vec3 destNormal() {
			return map.mapDirection(normal);
		}
	}
	
	// Straddle identity is (ship, portal).
	private record Key(UUID ship, UUID portal) {
	}
	
	// The carriers a straddle is mounted on, in its source and destination dimension; the session's
	// plane and map are re-derived from their render poses.
	private record Mount(
		boolean hasSource, UUID source, ResourceKey<Level> sourceDim,
		boolean hasDest, UUID dest, ResourceKey<Level> destDim,
		Vec3 plotOrigin, Vec3 plotNormal, Vec3 plotAxisW, Vec3 plotAxisH,
		Vec3 kDest, Quaterniond kRotation,
		double plotScale, double plotHalfW, double plotHalfH
	) {
	}
	
	/**
	 * Keyed like SESSIONS; an entry stays while its session is open or retired and is dropped with
	 * it.
	 */
	private static final Map<Key, Mount> MOUNTS = new HashMap<>();
	
	// Falls back to the stored session when a mounted carrier is missing.
	private static Session current(Key key, Session stored) {
		Mount m = MOUNTS.get(key);
		if(m == null) {
			return stored;
		}
		// A mounted carrier that cannot be resolved makes the stored session be returned
		// unchanged, never a partly updated one.
		Pose3dc src = m.hasSource() ? renderPose(m.sourceDim(), m.source()) : null;
		Pose3dc dst = m.hasDest() ? renderPose(m.destDim(), m.dest()) : null;
		if((m.hasSource() && src == null) || (m.hasDest() && dst == null)) {
			return stored;
		}
		// k = destination orientation * kRotation * inverse source orientation: it undoes the
		// source carrier's rotation, applies the plot-space rotation, then the destination
		// carrier's; a carrier that is absent contributes identity.
		Quaterniond k = dst == null ? new Quaterniond() : new Quaterniond(dst.orientation());
		k.mul(m.kRotation());
		if(src != null) {
			k.mul(new Quaterniond(src.orientation()).conjugate());
		}
		k.normalize();
		Vec3 origin = src == null ? m.plotOrigin() : src.transformPosition(m.plotOrigin());
		Vec3 kDest = dst == null ? m.kDest() : dst.transformPosition(m.kDest());
		// The plot half-extents follow the source carrier's scale.
		double plotScale = src == null ? 1.0 : IPShipScale.of(src);
		double destScale = dst == null ? 1.0 : IPShipScale.of(dst);
		// The map's scale is the mounted plot scale times the destination carrier's scale over the
		// source carrier's, e.g. 2 with a source at scale 2 and a destination at 1 gives 1.
		return new Session(stored.ship(), stored.shipDim(), stored.portal(), stored.destDim(),
			origin,
			src == null ? m.plotNormal() : src.transformNormal(m.plotNormal()).normalize(),
			src == null ? m.plotAxisW() : src.transformNormal(m.plotAxisW()).normalize(),
			src == null ? m.plotAxisH() : src.transformNormal(m.plotAxisH()).normalize(),
			src == null ? stored.halfW() : m.plotHalfW() * plotScale,
			src == null ? stored.halfH() : m.plotHalfH() * plotScale,
			new IPPortalSimilarity(new IPPortalIsometry(origin, kDest, k), m.plotScale() * destScale / plotScale));
	}
	
	@Nullable
	private static Pose3dc renderPose(ResourceKey<Level> dim, UUID id) {
		ClientLevel level = ClientWorldLoader.getOptionalWorld(dim);
		SubLevelContainer container = level == null ? null : SubLevelContainer.getContainer(level);
		if(container == null || !(container.getSubLevel(id) instanceof ClientSubLevel ship) || ship.isRemoved()) {
			return null;
		}
		return ship.renderPose();
	}
	
	private static void addCurrent(List<Session> out, Map<Key, Session> in) {
		for(Map.Entry<Key, Session> e : in.entrySet()) {
			// Drop a session whose ship copy has moved on (see copyMovedOn).
			if(copyMovedOn(e.getKey(), e.getValue())) {
				continue;
			}
			out.add(current(e.getKey(), e.getValue()));
		}
	}
	
	// Open straddles, as last sent by the server.
	private static final Map<Key, Session> SESSIONS = new HashMap<>();
	
	// Straddles that have ended but keep rendering until they are pruned.
	private static final Map<Key, Session> RETIRED = new HashMap<>();
	
	// When each retired session expires; one whose handoff is still pending is held (see pruneRetired).
	private static final Map<Key, Long> RETIRED_UNTIL = new HashMap<>();
	/**
	 * One second during which an ended straddle keeps rendering.
	 */
	private static final long RETIRED_MILLIS = 1000L;
	
	// When a ship's straddle last ended in a handoff.
	private static final Map<UUID, Long> HANDED_OFF = new HashMap<>();
	
	// The level a handed-off ship left.
	private static final Map<UUID, ResourceKey<Level>> HANDED_OFF_FROM = new HashMap<>();
	
	// The plot the ship's copy was seen on while straddling; a different plot means it moved on.
	private static final Map<Key, ChunkPos> STRADDLING_PLOT = new HashMap<>();
	
	private IPStraddleClientSessions() {
	}
	
	public static void init() {
		// Everything is keyed by ship and portal ids, so nothing survives a client cleanup.
		NeoForge.EVENT_BUS.addListener(ClientCleanupEvent.class, e -> {
			SESSIONS.clear();
			MOUNTS.clear();
			RETIRED.clear();
			RETIRED_UNTIL.clear();
			HANDED_OFF.clear();
			HANDED_OFF_FROM.clear();
			STRADDLING_PLOT.clear();
			IPStraddleHandoffLatch.clear();
		});
		NeoForge.EVENT_BUS.addListener(IPGlobal.PostClientTickEvent.class, e -> IPStraddleHandoffLatch.tick());
		NeoForge.EVENT_BUS.addListener(IPGlobal.PostClientTickEvent.class, e -> IPStraddleParticles.tick());
		
		// The handoff latch is also aged each frame.
		NeoForge.EVENT_BUS.addListener(RenderFrameEvent.Pre.class, e -> IPStraddleHandoffLatch.tick());
	}
	
	// Cheap gate for callers that run every frame or every chunk-render query.
	public static boolean isEmpty() {
		// Only checks the maps, so it can be false even when renderSessions would filter every
		// session out.
		return SESSIONS.isEmpty() && RETIRED.isEmpty();
	}
	
	// Open and retired sessions, resolved against their carriers' current poses.
	public static List<Session> renderSessions() {
		// A fresh list is built on every call, after expired retirements are removed.
		pruneRetired();
		List<Session> out = new ArrayList<>(SESSIONS.size() + RETIRED.size());
		addCurrent(out, SESSIONS);
		addCurrent(out, RETIRED);
		return out;
	}
	
	// Sessions of this ship on its own level.
	public static List<Session> renderSessionsOf(SubLevel ship) {
		if(isEmpty()) {
			return List.of();
		}
		List<Session> out = new ArrayList<>(1);
		for(Session s : renderSessions()) {
			if(s.ship().equals(ship.getUniqueId()) && s.shipDim().equals(ship.getLevel().dimension())) {
				out.add(s);
			}
		}
		return out;
	}
	
	// Sessions whose destination is the given dimension.
	public static List<Session> renderSessionsInto(ResourceKey<Level> dim) {
		if(isEmpty()) {
			return List.of();
		}
		List<Session> out = new ArrayList<>(1);
		for(Session s : renderSessions()) {
			if(s.destDim().equals(dim)) {
				out.add(s);
			}
		}
		return out;
	}
	
	// Projections of loaded ships from other dimensions into this level.
	public static List<IPStraddleCut.Projection> projectionsInto(Level level) {
		if(isEmpty()) {
			return List.of();
		}
		List<IPStraddleCut.Projection> out = new ArrayList<>(1);
		for(Session s : renderSessionsInto(level.dimension())) {
			// Sessions within one dimension are skipped, and so are ships whose level or sub-level
			// is not loaded on this client.
			if(s.shipDim().equals(level.dimension())) {
				continue;
			}
			ClientLevel shipLevel = ClientWorldLoader.getOptionalWorld(s.shipDim());
			if(shipLevel == null) {
				continue;
			}
			SubLevelContainer container = SubLevelContainer.getContainer(shipLevel);
			SubLevel ship = container == null ? null : container.getSubLevel(s.ship());
			if(ship != null && !ship.isRemoved()) {
				out.add(new IPStraddleCut.Projection(ship, s.map(), s.destOrigin(), s.destNormal(), s.portal()));
			}
		}
		return out;
	}
	
	// Planes as {origin, normal}: the flipped portal plane of each own session, and the mapped
	// plane of each session the ship arrived through.
	public static List<double[]> keepPlanesOf(SubLevel ship) {
		// Each array is {ox, oy, oz, nx, ny, nz}; own sessions negate the portal normal while
		// arrivals use the mapped normal as it is, so the two keep opposite sides.
		List<double[]> out = new ArrayList<>(1);
		for(Session s : renderSessionsOf(ship)) {
			out.add(new double[] {
				s.origin().x, s.origin().y, s.origin().z,
				-s.normal().x, -s.normal().y, -s.normal().z
			});
		}
		for(Session s : arrivedThrough(ship)) {
			Vec3 o = s.destOrigin();
			Vec3 n = s.destNormal();
			out.add(new double[] {o.x, o.y, o.z, n.x, n.y, n.z});
		}
		return out;
	}
	
	// Sessions that carry this ship into its current level from another one.
	public static List<Session> arrivedThrough(SubLevel ship) {
		if(isEmpty()) {
			return List.of();
		}
		ResourceKey<Level> dim = ship.getLevel().dimension();
		// Stays the shared empty list until the first match, which swaps in a mutable list.
		List<Session> out = List.of();
		for(Session s : renderSessions()) {
			if(s.ship().equals(ship.getUniqueId()) && s.destDim().equals(dim) && !s.shipDim().equals(dim)) {
				if(out.isEmpty()) {
					out = new ArrayList<>(1);
				}
				out.add(s);
			}
		}
		return out;
	}
	
	// True while the ship has an open session on its level, or was handed off from it in the last 10 seconds.
	public static boolean mayBeHandingOff(SubLevel ship) {
		// A recent handoff counts only while the ship is still on the level it left; a ship with
		// no recorded source level never matches.
		Long t = HANDED_OFF.get(ship.getUniqueId());
		if(t != null && System.currentTimeMillis() - t < 10_000L
			&& ship.getLevel().dimension().equals(HANDED_OFF_FROM.get(ship.getUniqueId()))) {
			return true;
		}
		// Only open sessions count here, not retired ones.
		for(Session s : SESSIONS.values()) {
			if(s.ship().equals(ship.getUniqueId()) && s.shipDim().equals(ship.getLevel().dimension())) {
				return true;
			}
		}
		return false;
	}
	
	private static void pruneRetired() {
		if(RETIRED.isEmpty()) {
			return;
		}
		long now = System.currentTimeMillis();
		// Removal is driven by RETIRED_UNTIL, with RETIRED removed in step so that both maps hold
		// the same keys.
		RETIRED_UNTIL.entrySet().removeIf(e -> {
			Session session = RETIRED.get(e.getKey());
			// The ship's copy has moved on: drop the session regardless of its expiry.
			if(session != null && copyMovedOn(e.getKey(), session)) {
				RETIRED.remove(e.getKey());
				// The plot record and mount are shared with an open session of the same key, so
				// they are kept while one exists.
				if(!SESSIONS.containsKey(e.getKey())) {
					STRADDLING_PLOT.remove(e.getKey());
					MOUNTS.remove(e.getKey());
				}
				return true;
			}
			// Expired, unless the ship's handoff is still pending.
			if(e.getValue() <= now && !IPStraddleHandoffLatch.isPending(e.getKey().ship())) {
				RETIRED.remove(e.getKey());
				if(!SESSIONS.containsKey(e.getKey())) {
					STRADDLING_PLOT.remove(e.getKey());
					MOUNTS.remove(e.getKey());
				}
				return true;
			}
			return false;
		});
	}
	
	// True once the ship's copy on the session's level is on another plot than the one first seen
	// while straddling. Only same-level sessions are checked.
	private static boolean copyMovedOn(Key key, Session session) {
		// Sessions that cross dimensions never count as moved on.
		if(!session.shipDim().equals(session.destDim())) {
			return false;
		}
		ClientLevel shipLevel = ClientWorldLoader.getOptionalWorld(session.shipDim());
		SubLevelContainer container = shipLevel == null ? null : SubLevelContainer.getContainer(shipLevel);
		SubLevel ship = container == null ? null : container.getSubLevel(key.ship());
		if(ship == null || ship.isRemoved()) {
			return false;
		}
		ChunkPos plot = ship.getPlot().plotPos;
		ChunkPos seen = STRADDLING_PLOT.get(key);
		// The first plot is recorded only while the session is open, so a retired session with no
		// record never counts as moved on.
		if(seen == null) {
			if(SESSIONS.containsKey(key)) {
				STRADDLING_PLOT.put(key, plot);
			}
			return false;
		}
		// E.g. a recorded plot (3, 5) against a current (4, 5) means the copy moved on.
		return !seen.equals(plot);
	}
	
	public static final class RemoteCallables {
		private RemoteCallables() {
		}
		
		public static void begin(UUID ship, ResourceKey<Level> shipDim, UUID portal, ResourceKey<Level> destDim,
		                         Vec3 origin, Vec3 normal, Vec3 axisW, Vec3 axisH,
		                         double halfW, double halfH,
		                         Vec3 dest, DQuaternion rotation, double scale) {
			// The server's rotation is normalized before use, as in mount.
			IPPortalSimilarity map = new IPPortalSimilarity(
				new IPPortalIsometry(origin, dest, new Quaterniond(rotation.x, rotation.y, rotation.z, rotation.w).normalize()),
				scale);
			// A new straddle replaces any retired one of the same ship and portal.
			RETIRED.remove(new Key(ship, portal));
			RETIRED_UNTIL.remove(new Key(ship, portal));
			// Clearing the plot record and mount makes the new straddle record its own plot and
			// wait for a new mount.
			STRADDLING_PLOT.remove(new Key(ship, portal));
			MOUNTS.remove(new Key(ship, portal));
			SESSIONS.put(new Key(ship, portal),
				new Session(ship, shipDim, portal, destDim, origin, normal, axisW, axisH, halfW, halfH, map));
			LOGGER.debug("[IPStraddle] client: ship {} straddles portal {} ({} -> {})",
				ship, portal, shipDim.location(), destDim.location());
		}
		
		public static void mount(UUID ship, UUID portal,
		                         boolean hasSource, UUID source, ResourceKey<Level> sourceDim,
		                         boolean hasDest, UUID dest, ResourceKey<Level> destDim,
		                         Vec3 plotOrigin, Vec3 plotNormal, Vec3 plotAxisW, Vec3 plotAxisH,
		                         Vec3 kDest, DQuaternion kRotation, double plotScale, double plotHalfW, double plotHalfH) {
			// Replaces any earlier mount for the key; it takes effect the next time current
			// resolves that key.
			MOUNTS.put(new Key(ship, portal), new Mount(
				hasSource, source, sourceDim,
				hasDest, dest, destDim,
				plotOrigin, plotNormal, plotAxisW, plotAxisH,
				kDest, new Quaterniond(kRotation.x, kRotation.y, kRotation.z, kRotation.w).normalize(),
				plotScale, plotHalfW, plotHalfH));
		}
		
		public static void end(UUID ship, UUID portal, boolean handedOff) {
			Key key = new Key(ship, portal);
			Session ended = SESSIONS.remove(key);
			// A handoff is recorded only for a known session, while an end without handoff clears
			// the ship's handoff record even when no session was known.
			if(handedOff && ended != null) {
				HANDED_OFF.put(ship, System.currentTimeMillis());
				HANDED_OFF_FROM.put(ship, ended.shipDim());
			} else if(!handedOff) {
				HANDED_OFF.remove(ship);
				HANDED_OFF_FROM.remove(ship);
			}
			// A session whose copy already moved on is not kept rendering.
			if(ended != null && !copyMovedOn(key, ended)) {
				RETIRED.put(key, ended);
				RETIRED_UNTIL.put(key, System.currentTimeMillis() + RETIRED_MILLIS);
			} else {
				STRADDLING_PLOT.remove(key);
			}
			LOGGER.debug("[IPStraddle] client: ship {} left portal {}{}", ship, portal,
				handedOff ? " (handed off)" : "");
		}
	}
}
