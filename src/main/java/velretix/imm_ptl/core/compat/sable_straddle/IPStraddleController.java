/*
 * Each tick, every live ship is first captured for crossing detection and then checked against the
 * ship portals near it. That check opens, refreshes or closes straddle sessions, lets ships stuck
 * in a frame pass through it, and pushes back ships whose crossing is refused. Ships wholly past a
 * plane are queued and later moved by handOffAll, together with the ships tied to them. Arrivals
 * are checked again in their new level. Up to MAX_CHAINED_HANDOFFS hops may hand off again; later
 * hops only open sessions. State kept across ticks lives in static maps keyed by ship UUID. These
 * maps are trimmed to live ships every tick and emptied by reset.
 */
package velretix.imm_ptl.core.compat.sable_straddle;

import com.mojang.logging.LogUtils;

import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.joml.Vector3dc;
import org.slf4j.Logger;

import velretix.imm_ptl.core.compat.IPPortalLookup;
import velretix.imm_ptl.core.compat.sable_integration.IPPhysicsStaffHooks;
import velretix.imm_ptl.core.compat.sable_integration.IPPymCompat;
import velretix.imm_ptl.core.compat.sable_integration.IPSableBridge;
import velretix.imm_ptl.core.compat.sable_integration.IPShipJoints;
import velretix.imm_ptl.core.compat.sable_integration.IPShipRagdollGuard;
import velretix.imm_ptl.core.compat.sable_integration.IPShipRopeCompat;
import velretix.imm_ptl.core.compat.sable_integration.IPShipThroughPortalSync;
import velretix.imm_ptl.core.compat.ship_portals.IPShipPortalAnchors;
import velretix.imm_ptl.core.portal.Portal;
import velretix.imm_ptl.core.portal.PortalExtension;
import velretix.imm_ptl.core.portal.nether_portal.BreakablePortalEntity;

/**
 * Per tick, opens straddle sessions for ships whose blocks straddle a portal's opening, hands
 * ships that have crossed a portal's plane over to the destination dimension (tied ships as one
 * group), and pushes back ships whose crossing is refused.
 */
final class IPStraddleController {
	
	private static final Logger LOGGER = LogUtils.getLogger();
	
	/** Inflation of the swept bounds when looking for nearby portals. */
	private static final double PORTAL_QUERY_INFLATION = 4.0;
	
	/** Look-ahead used when predicting that a ship will enter the opening. */
	private static final double EARLY_OPEN_SEGMENTS = 1.0;
	
	/** Ships without a session whose swept bounds are larger than this are skipped. */
	private static final double MAX_SUBLEVEL_VOLUME = 2.0e6;
	
	/** Distance from the plane within which an open session is kept. */
	private static final double KEEP_DISTANCE = 0.5;
	
	/** A session younger than this is kept open. */
	private static final long MIN_SESSION_TICKS = 10;
	
	/** Delay before a hand-off whose loading failed is tried again. */
	private static final long FAILED_HANDOFF_RETRY_TICKS = 100;
	
	/** Arrivals beyond this many chained hand-offs in one tick only open sessions. */
	private static final int MAX_CHAINED_HANDOFFS = 3;
	
	/** Speed at which a refused ship is pushed back out of the portal. */
	private static final double REFUSED_PUSH_BACK_SPEED = 1.0;
	
	/** How far before the plane a refused ship is held. */
	private static final double HOLD_MARGIN = 0.01;
	
	/** Margin used when evaluating a ship against a portal. */
	static final double DETECTION_MARGIN = 0.0;
	
	/** Frame-contact thresholds. */
	private static final double FRAME_PRESSED = 0.1;
	/**
	 * Used as its negative: a frame contact below -0.05 counts as clear of the frame. This is the
	 * test both for opening a session early and for keeping an approaching session open.
	 */
	private static final double FRAME_TOUCHING = 0.05;
	private static final double FRAME_HELD_DEPTH = 0.5;
	/**
	 * A ship whose deepest overlap with a canonical frame reaches this depth counts as stuck.
	 * Below this depth, its stuck timer is dropped.
	 */
	private static final double FRAME_STUCK_DEPTH = 0.25;
	/**
	 * The number of consecutive ticks a ship must stay stuck before letThroughFrameIfStuck lets it
	 * pass through the frame.
	 */
	private static final long FRAME_STUCK_TICKS = 10;
	/** Tick at which each ship was first found stuck in a portal frame. */
	private static final Map<UUID, Long> STUCK_SINCE = new HashMap<>();
	
	/** Ships currently let through portal frames, with the frame blocks they pass through. */
	private static final Map<UUID, Set<BlockPos>> LET_THROUGH = new HashMap<>();
	
	/** Reach around a portal within which tied ships are considered. */
	private static final double PARTNER_REACH = 32.0;
	
	/** Controls declined-crossing diagnostics: one line per ship/portal pair per second at most. */
	private static final Map<String, Long> DECLINED_LOGGED = new HashMap<>();
	
	/** How long a roped ship waits for the ships tied to it before crossing alone. */
	private static final long GROUP_WAIT_TICKS = 100;
	
	/** Minimum extra depth of a session held open while waiting for the ships tied to it. */
	private static final double WAITING_EXTRA_DEPTH = 16.0;
	
	/** Refuses every hand-off, for testing. */
	private static final boolean DEBUG_REFUSE_HANDOFF = Boolean.getBoolean("ip_aeronautics.debug.refuseHandoff");
	
	/**
	 * A refused hand-off, remembered per ship: the portal, the reason and the tick before which
	 * the same reason is reused.
	 */
	private record Refusal(UUID portal, String reason, long retryTick) {
	}
	/**
	 * Keyed by ship UUID, trimmed to live ships every tick, and cleared when a hand-off succeeds.
	 * A retryTick of 0 or of the current tick never suppresses a fresh check. Only onHandoffFailed
	 * sets a retry tick in the future. Example: a failure at tick 500 stores 600, so the stored
	 * reason is reused through tick 599.
	 */
	private static final Map<UUID, Refusal> REFUSALS = new HashMap<>();
	
	/** Tick at which each ship started waiting for the ships tied to it. */
	private static final Map<UUID, Long> WAITING_SINCE = new HashMap<>();
	
	private IPStraddleController() {
	}
	
	/** Drops the controller's caches. */
	static void reset() {
		REFUSALS.clear();
		DECLINED_LOGGED.clear();
		WAITING_SINCE.clear();
		STUCK_SINCE.clear();
		LET_THROUGH.clear();
		// Also empties the grace timers of saved sessions, so after a reset every saved session's
		// portal gets a full SAVED_PORTAL_GRACE again.
		SAVED_PORTAL_MISSING_SINCE.clear();
		IPStraddleLoadHold.reset();
	}
	
	/** Returns ships let through portal frames to colliding with them. */
	static void releaseFrames(MinecraftServer server) {
		// Only ships still found in a container have their ghosts and rim flag undone. The clears
		// at the end drop entries for ships that are no longer found.
		for (ServerLevel level : server.getAllLevels()) {
			ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
			if (container == null) {
				continue;
			}
			for (ServerSubLevel ship : container.getAllSubLevels()) {
				if (LET_THROUGH.remove(ship.getUniqueId()) != null) {
					IPStraddleSessions.setGhosts(ship, level, List.of());
					IPPortalRims.setLetThrough(ship, false);
				}
			}
		}
		// Clearing both maps means any ship stuck afterwards must again stay stuck for
		// FRAME_STUCK_TICKS before it is let through.
		LET_THROUGH.clear();
		STUCK_SINCE.clear();
	}
	
	/** Runs one tick of crossing detection and hand-offs for every ship. */
	static void tick(MinecraftServer server, long tick) {
		IPStraddleCompanions.beginTick(tick);
		// seen gathers every session key kept open this tick, and live gathers every ship UUID
		// found. After the main pass, both decide which sessions close and which per-ship entries
		// are dropped.
		Set<IPStraddleSessions.Key> seen = new HashSet<>();
		Set<UUID> live = new HashSet<>();
		List<Handoff> handoffs = new ArrayList<>();
		// The capture pass finishes for every ship before any ship is evaluated. Evaluations that
		// read other ships' blocks, such as the doorway test for tied partners, therefore run
		// after every ship has been captured this tick.
		for (ServerLevel level : server.getAllLevels()) {
			ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
			if (container != null) {
				for (ServerSubLevel ship : container.getAllSubLevels()) {
					if (!ship.isRemoved()) {
						IPShipCrossingDetector.capture(ship);
					}
				}
			}
		}
		for (ServerLevel level : server.getAllLevels()) {
			ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
			if (container == null) {
				continue;
			}
			// Iterates a snapshot, so sub-levels added or removed while ships are considered or
			// pushed back do not disturb the loop.
			for (ServerSubLevel ship : List.copyOf(container.getAllSubLevels())) {
				if (ship.isRemoved()) {
					continue;
				}
				live.add(ship.getUniqueId());
				// A failure for one ship is logged and the other ships still run. Any of its
				// sessions not yet marked seen close in the sweep below.
				try {
					considerShip(level, ship, tick, seen, handoffs, 0);
				} catch (Throwable e) {
					LOGGER.warn("[IPStraddle] ship {} failed", ship.getUniqueId(), e);
				}
			}
		}
		IPStraddleLoadHold.tick(server, tick);
		// A session stays open only while considerShip, holdWhileResizing or refuse marks it seen
		// every tick. Any key missing from seen closes here, with a reason that depends on whether
		// its ship is still live.
		for (IPStraddleSessions.Key key : IPStraddleSessions.keys()) {
			if (!seen.contains(key)) {
				IPStraddleSessions.close(key, live.contains(key.ship()) ? "away from the portal" : "ship gone");
			}
		}
		IPShipCrossingDetector.retain(live);
		REFUSALS.keySet().retainAll(live);
		STUCK_SINCE.keySet().retainAll(live);
		LET_THROUGH.keySet().retainAll(live);
		SAVED_PORTAL_MISSING_SINCE.keySet().removeIf(key -> !live.contains(key.ship()));
		IPStraddleSessions.retainGhosts(live);
		IPPortalRims.retainLetThrough(live);
		IPPortalRims.tick(tick);
		// A ship stays in WAITING_SINCE only while it keeps queuing a hand-off every tick. If one
		// tick passes without a queued hand-off, its wait clock starts over the next time it
		// waits.
		WAITING_SINCE.keySet().retainAll(handoffs.stream().map(h -> h.ship().getUniqueId()).collect(Collectors.toSet()));
		List<Arrival> arrivals = handOffAll(server, handoffs, tick);
		// Arrived ships are considered again in their new level, possibly handing them off once more.
		int hop = 1;
		// Hop 1 is the first arrival. From hop MAX_CHAINED_HANDOFFS + 1 on, considerShip only
		// opens sessions and queues nothing, so chained stays empty and the loop ends.
		while (!arrivals.isEmpty()) {
			List<Handoff> chained = new ArrayList<>();
			for (Arrival arrival : arrivals) {
				if (arrival.ship().isRemoved()) {
					continue;
				}
				try {
					// A fresh seen set is passed because the closing sweep has already run.
					// Sessions opened or refreshed on arrival therefore last until the next tick's
					// sweep.
					considerShip(arrival.level(), arrival.ship(), tick, new HashSet<>(), chained, hop);
				} catch (Throwable e) {
					LOGGER.warn("[IPStraddle] ship {} failed on arrival", arrival.ship().getUniqueId(), e);
				}
			}
			arrivals = chained.isEmpty() ? List.of() : handOffAll(server, chained, tick);
			hop++;
		}
	}
	
	/**
	 * Hands over every crossing detected this tick. A tied group crosses together (see
	 * {@link #crossingGroup}); while not all of its members can cross yet, the ship waits at the
	 * plane ({@link #waitForGroup}). A roped ship waits at most {@link #GROUP_WAIT_TICKS} and then
	 * crosses alone.
	 */
	private static List<Arrival> handOffAll(MinecraftServer server, List<Handoff> handoffs, long tick) {
		List<Arrival> arrivals = new ArrayList<>();
		// ready maps each ship to its queued hand-off, so group members reuse the hand-off they
		// queued themselves. A ship queued twice keeps the later one.
		Map<UUID, Handoff> ready = new HashMap<>();
		for (Handoff handoff : handoffs) {
			ready.put(handoff.ship().getUniqueId(), handoff);
		}
		// done keeps a ship that already crossed, or already waited, as part of an earlier group
		// in this call from being handled a second time.
		Set<UUID> done = new HashSet<>();
		for (Handoff handoff : handoffs) {
			UUID shipId = handoff.ship().getUniqueId();
			if (done.contains(shipId)) {
				continue;
			}
			// A one-element array lets crossingGroup report whether it met a rope group of more
			// than one ship.
			boolean[] roped = {false};
			Set<UUID> group = crossingGroup(handoff.level(), handoff.ship(), roped);
			// A lone ship uses its own hand-off. A group uses groupHandoffs, which returns null
			// until every member can cross.
			Map<UUID, Handoff> members = group.size() > 1 ? groupHandoffs(group, handoff, ready, tick) : Map.of(shipId, handoff);
			if (members == null) {
				// The wait starts on the first tick the group is not ready. A group tied only by
				// joints waits with no limit; a roped group waits until GROUP_WAIT_TICKS have
				// passed. Example: waiting since tick 1000, the ship still waits at tick 1099 and
				// crosses alone at tick 1100.
				long since = WAITING_SINCE.computeIfAbsent(shipId, id -> tick);
				if (!roped[0] || tick - since < GROUP_WAIT_TICKS) {
					// The waiting message is logged only on the first tick of a wait.
					if (since == tick) {
						LOGGER.info(
							"[IPStraddle] ship {} is through portal {}; waiting for the {} other ship(s) tied to it ({})",
							shipId, handoff.portal().getUUID(), group.size() - 1,
							roped[0] ? "roped: up to " + GROUP_WAIT_TICKS + " ticks" : "jointed: while the joints hold"
						);
					}
					// The ship waits; it is not refused. Its session stays held open and it is
					// marked done, so no member of its group is moved on its behalf this call.
					waitForGroup(handoff, tick);
					done.add(shipId);
					continue;
				}
				LOGGER.info(
					"[IPStraddle] ship {} waited {} ticks for the ships tied to it; crossing alone " +
						"(its ropes and springs to them break, its joints to them come apart)",
					shipId, tick - since
				);
				// Crossing alone, the group shrinks to the ship itself. handOff then receives a
				// single-member travelling set.
				group = Set.of(shipId);
				members = Map.of(shipId, handoff);
			}
			// shifts gathers each moved member's plot-space shift, so joints and rope anchors in
			// the destination move by the same amount. dest ends as the level of the last member
			// that moved.
			Map<UUID, BlockPos> shifts = new HashMap<>();
			ServerLevel dest = null;
			// Riders are unseated for the hand-off and handled again after it.
			List<IPShipRagdollGuard.Seated> ragdollRiders = IPShipRagdollGuard.unseatForHandoff(handoff.level(), group);
			for (UUID member : group) {
				Handoff memberHandoff = members.get(member);
				// Each member is marked done and stops waiting before its move. A member whose
				// hand-off throws is therefore not retried this call.
				done.add(member);
				WAITING_SINCE.remove(member);
				try {
					// The whole group is passed as travelling. handOff uses its size to decide
					// whether a member that cannot move must let go of its ropes and springs.
					IPSableBridge.Moved moved = handOff(server, memberHandoff, group);
					if (moved != null) {
						shifts.put(member, moved.shift());
						dest = moved.sub().getLevel();
						arrivals.add(new Arrival(dest, moved.sub()));
					}
				} catch (Throwable e) {
					LOGGER.error("[IPStraddle] hand-off of ship {} failed", member, e);
				}
			}
			// Joints are shifted only when at least one member arrived somewhere.
			if (dest != null) {
				IPShipJoints.shiftLoadedJoints(dest, shifts);
			}
			// Called even when no member moved and dest is null, so the unseated riders are dealt
			// with in every case.
			IPShipRagdollGuard.afterHandoff(handoff.level(), dest, shifts.keySet(), ragdollRiders, handoff.portal());
			if (group.size() > 1 && dest != null) {
				IPShipRopeCompat.shiftLoadedAnchors(dest, shifts);
				LOGGER.info("[IPStraddle] {} ships tied together crossed as one group", shifts.size());
			}
		}
		return arrivals;
	}
	
	/**
	 * The ships that cross as one when {@code ship} crosses: it plus everything joined to it,
	 * connected to it or in a rope group with it, transitively.
	 */
	static Set<UUID> crossingGroup(ServerLevel level, ServerSubLevel ship) {
		return crossingGroup(level, ship, null);
	}
	
	/** {@link #crossingGroup} which reports through {@code roped} whether a rope is involved. */
	private static Set<UUID> crossingGroup(ServerLevel level, ServerSubLevel ship, @Nullable boolean[] roped) {
		// Breadth-first search over ships. Each member adds its joint partners, its connections
		// and, once per rope group, all ships of that group. An id that is removed or not found in
		// this level still joins the group but is not expanded. Example: A jointed to B, and B
		// roped with C and D. Searching from A yields A, B, C and D and sets roped.
		ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
		Set<UUID> group = new HashSet<>();
		Set<UUID> inRopeGroup = new HashSet<>();
		Deque<ServerSubLevel> queue = new ArrayDeque<>();
		group.add(ship.getUniqueId());
		queue.add(ship);
		while (!queue.isEmpty()) {
			ServerSubLevel member = queue.poll();
			Set<UUID> tied = new HashSet<>(IPShipJoints.partners(member));
			Set<UUID> connected = IPShipJoints.connected(member);
			// Each rope group is looked up only once.
			if (!inRopeGroup.contains(member.getUniqueId())) {
				Set<UUID> ropeGroup = IPShipRopeCompat.ropeGroup(level, member);
				inRopeGroup.addAll(ropeGroup);
				tied.addAll(ropeGroup);
				if (roped != null && ropeGroup.size() > 1) {
					roped[0] = true;
				}
			}
			tied.addAll(connected);
			for (UUID id : tied) {
				// group.add returns false for an id already reached, so cycles among ties end the
				// search instead of looping.
				if (group.add(id)
					&& container != null
					&& container.getSubLevel(id) instanceof ServerSubLevel next
					&& !next.isRemoved()) {
					queue.add(next);
				}
			}
		}
		return group;
	}
	
	/** A skipped plane crossing gets one diagnostic line: what is the portal waiting for. */
	private static void skipped(ServerSubLevel ship, Portal portal, String reason) {
		declined(ship, portal, IPShipCrossingDetector.State.EMPTY, reason);
	}
	
	/** Logged no faster than once per second per ship/portal pair: this is diagnosis, not a loop. */
	private static void declined(ServerSubLevel ship, Portal portal, IPShipCrossingDetector.State state, String reason) {
		// Returns at once unless debug logging is on, so the throttle map fills only while
		// debugging.
		if (!LOGGER.isDebugEnabled()) return;
		long now = System.currentTimeMillis();
		String key = ship.getUniqueId() + " " + portal.getUUID();
		Long last = DECLINED_LOGGED.get(key);
		// The throttle uses wall-clock milliseconds, not ticks: at most one line per ship/portal
		// pair per 1000 ms.
		if (last != null && now - last < 1000) {
			return;
		}
		DECLINED_LOGGED.put(key, now);
		// The map is emptied once it holds more than 1024 keys. This bounds its size, at the cost
		// of letting a line repeat sooner.
		if (DECLINED_LOGGED.size() > 1024) {
			DECLINED_LOGGED.clear();
		}
		LOGGER.debug(
			"[IPStraddle] ship {} at portal {} (facing {}) not crossing: {} " +
				"[phase {}, swept through opening {}, entry {}, moving {}, nearest-to-far distance {}]",
			ship.getUniqueId(), portal.getUUID(), portal.getNormal(), reason,
			state.phase(), state.sweptThroughAperture(), state.sweptDirection(),
			state.currentDirection(), String.format("%.2f", state.maxDistance())
		);
	}
	
	/**
	 * Whether a ship tied to this one is past the portal's plane within {@link #PARTNER_REACH},
	 * without crossing through the portal and without being in its doorway.
	 */
	private static boolean partnerPastFace(ServerLevel level, ServerSubLevel ship, Portal portal, Vec3 normal, long tick) {
		Set<UUID> group = crossingGroup(level, ship);
		if (group.size() < 2) {
			return false;
		}
		ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
		if (container == null) {
			return false;
		}
		// Depth is measured along normal, which callers pass as the negated portal normal. A
		// positive depth counts as past the face. Example: for a portal 4 wide, a partner 10
		// blocks along axis W passes, because 10 ≤ 2 + 32; a partner 40 blocks to the side does
		// not.
		Vec3 origin = portal.getOriginPos();
		for (UUID member : group) {
			if (member.equals(ship.getUniqueId())
				|| !(container.getSubLevel(member) instanceof ServerSubLevel partner)) {
				continue;
			}
			Vector3dc position = partner.logicalPose().position();
			Vec3 offset = new Vec3(position.x(), position.y(), position.z()).subtract(origin);
			double depth = offset.dot(normal);
			// A partner already in a session through this passage, or straddling inside the
			// opening, is crossing properly, so it does not count.
			if (depth > 0 && depth <= PARTNER_REACH
				&& Math.abs(offset.dot(portal.getAxisW())) <= portal.getWidth() * 0.5 + PARTNER_REACH
				&& Math.abs(offset.dot(portal.getAxisH())) <= portal.getHeight() * 0.5 + PARTNER_REACH
				&& !crossingThrough(member, portal)
				&& !inDoorway(partner, portal, normal, tick)) {
				return true;
			}
		}
		return false;
	}
	
	/** Whether the ship straddles the portal's plane inside its opening. */
	private static boolean inDoorway(ServerSubLevel ship, Portal portal, Vec3 normal, long tick) {
		List<BlockPos> blocks = IPShipCrossingDetector.blocks(ship, tick);
		// Both tests are needed: a ship that straddles the plane outside the opening's bounds is
		// not in the doorway.
		return IPShipCrossingDetector.evaluate(ship, blocks, portal, normal, 0).phase()
			== IPShipCrossingDetector.Phase.STRADDLING
			&& IPShipCrossingDetector.straddlesInsideAperture(ship, blocks, portal, normal, 0);
	}
	
	/** Whether a ship tied to this one has a session on the opposite face of this doorway. */
	private static boolean partnerCrossesOtherFace(ServerLevel level, ServerSubLevel ship, Portal portal) {
		Set<UUID> group = crossingGroup(level, ship);
		if (group.size() < 2) {
			return false;
		}
		boolean[] found = {false};
		IPStraddleSessions.forEach(session -> {
			// The opposite face is recognised by origins within 1e-3 blocks (squared distance
			// under 1e-6) and normals nearly opposite (dot below -0.999). The array lets the
			// lambda report a match.
			if (!session.key.ship().equals(ship.getUniqueId())
				&& group.contains(session.key.ship())
				&& session.portal.getOriginPos().distanceToSqr(portal.getOriginPos()) < 1e-6
				&& session.portal.getNormal().dot(portal.getNormal()) < -0.999) {
				found[0] = true;
			}
		});
		return found[0];
	}
	
	/**
	 * Whether the ship is near an unmounted portal while a ship tied to it is crossing through
	 * that portal.
	 */
	private static boolean tiedToShipThrough(ServerLevel level, ServerSubLevel ship, Portal portal, Vec3 normal) {
		// A mounted portal never draws tied ships along.
		if (IPShipPortalAnchors.mountFor(portal) != null) {
			return false;
		}
		Vector3dc position = ship.logicalPose().position();
		Vec3 offset = new Vec3(position.x(), position.y(), position.z()).subtract(portal.getOriginPos());
		// The ship may be up to PARTNER_REACH behind the plane; any distance past the plane passes
		// this test. Sideways, it must lie within the half-extents plus PARTNER_REACH.
		if (offset.dot(normal) < -PARTNER_REACH
			|| Math.abs(offset.dot(portal.getAxisW())) > portal.getWidth() * 0.5 + PARTNER_REACH
			|| Math.abs(offset.dot(portal.getAxisH())) > portal.getHeight() * 0.5 + PARTNER_REACH) {
			return false;
		}
		Set<UUID> group = crossingGroup(level, ship);
		for (UUID member : group) {
			if (!member.equals(ship.getUniqueId()) && crossingThrough(member, portal)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Marks the ship as a companion of the portal when it straddles or has crossed it while a
	 * ship tied to it is crossing through.
	 */
	private static boolean drawnAlong(ServerLevel level, ServerSubLevel ship, Portal portal, Vec3 normal, IPShipCrossingDetector.State state, long tick) {
		// Only a straddling or crossed ship can be drawn along. When this returns true, the caller
		// stops handling this portal for the ship.
		if ((state.phase() != IPShipCrossingDetector.Phase.STRADDLING && state.phase() != IPShipCrossingDetector.Phase.CROSSED) || !tiedToShipThrough(level, ship, portal, normal)) {
			return false;
		}
		IPStraddleCompanions.mark(ship, portal, level, normal, tick);
		return true;
	}
	
	/** Whether the given ship has an open session through the same passage as {@code portal}. */
	private static boolean crossingThrough(UUID shipId, Portal portal) {
		boolean[] found = {false};
		// Scans every open session; the one-element array carries the result out of the lambda.
		IPStraddleSessions.forEach(session -> {
			if (session.key.ship().equals(shipId) && samePassage(session.portal, portal)) {
				found[0] = true;
			}
		});
		return found[0];
	}
	
	/**
	 * The hand-offs for every member of a group through the leader's passage, or null when any
	 * member cannot cross yet: it is gone, not wholly past the plane, or cannot be moved.
	 */
	@Nullable
	private static Map<UUID, Handoff> groupHandoffs(Set<UUID> group, Handoff leader, Map<UUID, Handoff> ready, long tick) {
		// If the destination level or the source container is missing, the whole group waits
		// rather than crossing in part.
		ServerLevel dest = leader.level().getServer().getLevel(leader.portal().getDestDim());
		ServerSubLevelContainer container = SubLevelContainer.getContainer(leader.level());
		if (dest == null || container == null) {
			return null;
		}
		Map<UUID, Handoff> members = new HashMap<>();
		for (UUID member : group) {
			Handoff memberHandoff = ready.get(member);
			// A member without a hand-off through this passage joins if it is wholly past the plane.
			if (memberHandoff == null || !samePassage(memberHandoff.portal(), leader.portal())) {
				if (!(container.getSubLevel(member) instanceof ServerSubLevel ship) || ship.isRemoved()) {
					return null;
				}
				// Evaluated with the same negated normal the leader uses, so CROSSED means wholly
				// past the leader's plane, on its far side.
				IPShipCrossingDetector.State state = IPShipCrossingDetector.evaluate(
					ship, IPShipCrossingDetector.blocks(ship, tick), leader.portal(),
					leader.portal().getNormal().scale(-1), 0
				);
				if (state.phase() != IPShipCrossingDetector.Phase.CROSSED) {
					return null;
				}
				// The joining member crosses through the leader's level and portal, not through
				// any portal of its own.
				memberHandoff = new Handoff(ship, leader.level(), leader.portal());
				LOGGER.info(
					"[IPStraddle] ship {} is past portal {} outside its opening; it crosses with the ships tied to it",
					member, leader.portal().getUUID()
				);
			}
			// Every member, whether it queued its own hand-off or joined here, must be movable
			// into the destination. Otherwise the whole group waits.
			if (IPSableBridge.whyNotMovable(memberHandoff.ship(), memberHandoff.level(), dest) != null) {
				return null;
			}
			members.put(member, memberHandoff);
		}
		return members;
	}
	
	/** The same portal, or one at the same place facing the same way with the same mapping. */
	private static boolean samePassage(Portal a, Portal b) {
		// A matching UUID is enough. Otherwise all four must hold: same destination dimension,
		// equal mapping, normals within about 2.6 degrees (dot above 0.999), and origins within
		// 1e-3 blocks.
		return a.getUUID().equals(b.getUUID()) ||
			a.getDestDim().equals(b.getDestDim())
				&& IPStraddleSessions.mapOf(a).sameAs(IPStraddleSessions.mapOf(b))
				&& a.getNormal().dot(b.getNormal()) > 0.999
				&& a.getOriginPos().distanceToSqr(b.getOriginPos()) < 1e-6;
	}
	
	/** Holds the ship's session open, deep enough for its springs, while its group is waited for. */
	private static void waitForGroup(Handoff handoff, long tick) {
		// The extra depth is at least WAITING_EXTRA_DEPTH. With a spring reach of 20 it is 20;
		// with a spring reach of 5 it is 16.
		Vec3 normal = handoff.portal().getNormal().scale(-1);
		// This runs after the tick's closing sweep, so the refreshed session lasts until
		// considerShip sees the ship again next tick. The extra depth is set only when the open or
		// refresh succeeds.
		if (IPStraddleSessions.openOrRefresh(handoff.ship(), handoff.portal(), handoff.level(), normal, tick)) {
			IPStraddleSessions.setExtraDepth(
				new IPStraddleSessions.Key(handoff.ship().getUniqueId(), handoff.portal().getUUID()),
				Math.max(WAITING_EXTRA_DEPTH, IPShipJoints.springReach(handoff.ship()))
			);
		}
	}
	
	/** Closes the sessions of a ship being resized by Pym and returns it to colliding with frames. */
	private static void leaveResizing(ServerLevel level, ServerSubLevel ship) {
		for (IPStraddleSessions.Key key : IPStraddleSessions.keys()) {
			if (key.ship().equals(ship.getUniqueId())) {
				IPStraddleSessions.close(key, "being resized by Pym, crosses in one step");
			}
		}
		// Clearing let-through and the stuck timer makes the resized ship collide with frames
		// again and restarts any stuck count from zero.
		if (LET_THROUGH.remove(ship.getUniqueId()) != null) {
			IPStraddleSessions.setGhosts(ship, level, List.of());
			IPPortalRims.setLetThrough(ship, false);
		}
		STUCK_SINCE.remove(ship.getUniqueId());
	}
	
	/** Keeps every open session of a ship being resized by Pym. */
	private static void holdWhileResizing(ServerLevel level, ServerSubLevel ship, long tick, Set<IPStraddleSessions.Key> seen) {
		for (IPStraddleSessions.Key key : IPStraddleSessions.keys()) {
			if (!key.ship().equals(ship.getUniqueId())) {
				continue;
			}
			IPStraddleSessions.Session session = IPStraddleSessions.get(key);
			// Sessions whose portal is gone are skipped, so the tick's sweep closes them. The rest
			// are refreshed and marked seen.
			if (session == null || session.portal.isRemoved()) {
				continue;
			}
			Vec3 normal = session.portal.getNormal().scale(-1);
			if (IPStraddleSessions.openOrRefresh(ship, session.portal, level, normal, tick)) {
				seen.add(key);
			}
		}
	}
	
	/**
	 * Decides, for one ship and each nearby portal in UUID order, whether to open, keep or close a
	 * session, refuse the ship, or queue a hand-off. Handling of one portal usually ends with
	 * continue. A queued hand-off, a refusal, a scaled refusal on the hand-off path, or closing an
	 * expired session ends the whole ship with return, so a ship queues at most one hand-off per
	 * call. arrivalHop is 0 in the main pass and counts chained arrivals otherwise.
	 */
	private static void considerShip(ServerLevel level, ServerSubLevel ship, long tick,
		Set<IPStraddleSessions.Key> seen, List<Handoff> handoffs, int arrivalHop) {
		// With MAX_CHAINED_HANDOFFS at 3, hops 1 to 3 may hand off again and hop 4 only opens
		// sessions.
		boolean openOnly = arrivalHop > MAX_CHAINED_HANDOFFS;
		// The bounding box is compared by identity with the EMPTY constant. A ship with no plot
		// bounds is skipped, and so is a ship for which isHeldBuild is true.
		if (ship.getPlot().getBoundingBox() == BoundingBox3i.EMPTY || IPPymCompat.isHeldBuild(ship)) {
			return;
		}
		// While resizing, a ship with sessions keeps them all. A ship without sessions drops any
		// frame let-through and does nothing else.
		if (IPPymCompat.isResizing(ship)) {
			if (IPStraddleSessions.anyOfShip(ship.getUniqueId())) {
				holdWhileResizing(level, ship, tick, seen);
				return;
			}
			leaveResizing(level, ship);
			return;
		}
		AABB swept = IPShipCrossingDetector.sweptBounds(ship);
		if (swept == null) {
			return;
		}
		// A ship with a session is processed whatever its size.
		boolean tooLarge = swept.getXsize() * swept.getYsize() * swept.getZsize() > MAX_SUBLEVEL_VOLUME
			&& !IPStraddleSessions.anyOfShip(ship.getUniqueId());
		// The list also holds the portals of the ship's open sessions in this level, even outside
		// the inflated bounds, so such a session can always be refreshed or closed.
		List<Portal> nearby = nearbyPortals(level, ship, swept.inflate(PORTAL_QUERY_INFLATION));
		// Frame let-through is checked whenever a portal is near or the ship is already let
		// through, so a ship that drifted away is still released.
		if (!tooLarge && (!nearby.isEmpty() || LET_THROUGH.containsKey(ship.getUniqueId()))) {
			letThroughFrameIfStuck(level, ship, IPShipCrossingDetector.blocks(ship, tick), nearby, tick);
		}
		IPStraddleSavedSessions saved = IPStraddleSavedSessions.of(level.getServer());
		// Runs before the early return, so the saved sessions of a ship with no portal near it
		// still age out.
		forgetSavedPortalsAway(saved, ship.getUniqueId(), nearby, tick);
		if (nearby.isEmpty()) {
			return;
		}
		// Every nearby portal requests its rim this tick, even when the ship turns out to be too
		// large to evaluate.
		for (Portal portal : nearby)
			IPPortalRims.need(level, portal, tick);
		if (tooLarge) {
			skipped(ship, nearby.get(0), "its swept bounds are larger than " + (int) MAX_SUBLEVEL_VOLUME + " blocks^3 (" + swept + ")");
			return;
		}
		List<BlockPos> blocks = IPShipCrossingDetector.blocks(ship, tick);
		// An empty block list is only logged; each portal is still evaluated below.
		if (blocks.isEmpty()) {
			skipped(ship, nearby.get(0), "no blocks were read from its plot (" + ship.getPlot().getLoadedChunks().size() + " loaded plot chunks, bounds " + ship.getPlot().getBoundingBox() + ")");
		}
		for (Portal portal : nearby) {
			// Of duplicate entities of one face only the canonical one is used.
			if (!isCanonicalFace(portal, nearby)) {
				skipped(ship, portal, "this portal entity duplicates another one of the same face (the other is used)");
				continue;
			}
				// haveSession is read once per portal. Every path that closes the session ends
				// this portal's handling with continue or return, so the value never goes stale
				// within it.
				IPStraddleSessions.Key key = new IPStraddleSessions.Key(ship.getUniqueId(), portal.getUUID());
				boolean haveSession = IPStraddleSessions.has(key);
				// normal points through the portal, opposite the portal's own normal. A positive
				// distance along it means past the plane.
				Vec3 normal = portal.getNormal().scale(-1);
				IPShipCrossingDetector.State state = IPShipCrossingDetector.evaluate(ship, blocks, portal, normal, DETECTION_MARGIN);
				// A saved session is restored only while the ship still straddles inside the
				// opening; otherwise the saved entry is dropped.
				boolean restored = !haveSession && saved.has(ship.getUniqueId(), portal.getUUID());
				if (restored && (state.phase() != IPShipCrossingDetector.Phase.STRADDLING || !IPShipCrossingDetector.straddlesInsideAperture(ship, blocks, portal, normal, DETECTION_MARGIN))) {
					saved.remove(ship.getUniqueId(), portal.getUUID());
					restored = false;
				}
				// A ship saved with a session on the opposite face does not open one on this face.
				if (!haveSession && !restored) {
					Portal savedTwin = oppositeFace(portal, nearby);
					if (savedTwin != null && saved.has(ship.getUniqueId(), savedTwin.getUUID()) && !hasSession(ship, savedTwin)) {
						declined(ship, portal, state, "the opposite face had its session when it was saved");
						continue;
					}
				}
				// Opens early when the ship is about to enter the opening without touching the frame.
				boolean predicted = !haveSession
					&& (state.phase() == IPShipCrossingDetector.Phase.APPROACHING
					|| arrivalHop > 0 && state.phase() == IPShipCrossingDetector.Phase.STRADDLING
					&& state.maxDistance() < 0)
					&& IPShipCrossingDetector.willEnter(ship, blocks, portal, normal, DETECTION_MARGIN, EARLY_OPEN_SEGMENTS)
					&& IPShipCrossingDetector.frameContactAhead(level, ship, blocks, portal, normal, EARLY_OPEN_SEGMENTS)
					< -FRAME_TOUCHING;
				// straddling means a session is wanted: the ship straddles and has a session, a
				// restored one, or a block centre swept through the opening, or it is predicted to
				// enter. Example: an approaching ship that will enter within one segment opens
				// early if its frame contact ahead is -0.2, below -0.05. At -0.02 it is too close
				// to the frame and does not open early.
				boolean straddling = state.phase() == IPShipCrossingDetector.Phase.STRADDLING
					&& (haveSession || restored || state.sweptThroughAperture()) || predicted;
				// The ship still straddles the plane, but outside the opening. Its detector
				// history is forgotten, so its next entry is judged afresh.
				if (haveSession && state.phase() == IPShipCrossingDetector.Phase.STRADDLING && !IPShipCrossingDetector.straddlesInsideAperture(ship, blocks, portal, normal, DETECTION_MARGIN)) {
					IPStraddleSessions.close(key, "left the opening");
					IPShipCrossingDetector.forget(ship.getUniqueId());
					continue;
				}
				// A ship pressed into the portal's frame does not cross.
				if (state.phase() == IPShipCrossingDetector.Phase.STRADDLING && (haveSession ? state.maxDistance() < KEEP_DISTANCE : straddling) && !LET_THROUGH.containsKey(ship.getUniqueId()) && IPShipCrossingDetector.frameContact(level, ship, blocks, portal, normal) >= FRAME_PRESSED) {
					if (haveSession) {
						IPStraddleSessions.close(key, "held by the portal's frame");
						IPShipCrossingDetector.forget(ship.getUniqueId());
						continue;
					}
					declined(ship, portal, state, "it is pressed into the portal's frame");
					drawnAlong(level, ship, portal, normal, state, tick);
					continue;
				}
				// A ship that is not about to straddle and has not swept through the opening may
				// still be drawn along by a tied ship crossing this portal. In that case nothing
				// more is done for this portal.
				if (!haveSession && !straddling && !state.sweptThroughAperture() && drawnAlong(level, ship, portal, normal, state, tick)) {
					continue;
				}
				if (!haveSession && state.phase() == IPShipCrossingDetector.Phase.STRADDLING && !straddling) {
					declined(ship, portal, state, "no block centre has moved through the opening yet");
				}
				// The checks run in order: face ownership, a tied ship past this face, a tied ship
				// on the other face, a scaled refusal, then a session on the twin. Only when all
				// pass is the session opened or refreshed.
				if (straddling) {
					Portal twin = oppositeFace(portal, nearby);
					if (!ownsFace(twin, state, haveSession || restored, predicted)) {
						declined(ship, portal, state, "the opposite face owns the doorway (entry direction " + state.sweptDirection() + ")");
						drawnAlong(level, ship, portal, normal, state, tick);
						continue;
					}
					if (!haveSession && partnerPastFace(level, ship, portal, normal, tick)) {
						declined(ship, portal, state, "a ship tied to it is already past this face without crossing it");
						drawnAlong(level, ship, portal, normal, state, tick);
						continue;
					}
					if (!haveSession && partnerCrossesOtherFace(level, ship, portal)) {
						declined(ship, portal, state, "a ship tied to it crosses the opposite face of this doorway");
						drawnAlong(level, ship, portal, normal, state, tick);
						continue;
					}
					// Checked only before a session exists. The ship is held just before the plane
					// and pushed back.
					String scaledRefusal = haveSession ? null : whyNotThroughScaled(level, ship, portal);
					if (scaledRefusal != null) {
						refusedScaled(ship, portal, scaledRefusal);
						holdBeforePlane(ship, portal, normal, state.maxDistance());
						continue;
					}
					boolean twinHasSession = twin != null && hasSession(ship, twin);
					if (twinHasSession) {
						declined(ship, portal, state, "it has a session on the opposite face");
						if (haveSession) {
							IPStraddleSessions.close(key, "the opposite face of the doorway has a session");
						}
						continue;
					}
					if (restored) {
						LOGGER.info("[IPStraddle] ship {} loaded through portal {}: reopening the session it had", ship.getUniqueId(), portal.getUUID());
						IPStraddleLoadHold.hold(ship, tick);
					}
					// If openOrRefresh fails, the key is not seen and any old session closes in
					// the sweep.
					if (IPStraddleSessions.openOrRefresh(ship, portal, level, normal, tick)) {
						seen.add(key);
					}
					continue;
				}
				// With a session: not moving back toward the source. Without one: started before the
				// plane and swept through the opening toward the destination.
				boolean throughOwnedFace =
					haveSession
						? state.currentDirection() != IPShipCrossingDetector.Direction.TOWARD_SOURCE
						: state.startedBeforePlane() && state.sweptThroughAperture()
						&& state.sweptDirection() == IPShipCrossingDetector.Direction.TOWARD_DESTINATION;
				// The hand-off path: the ship is wholly past the plane and came through this face.
				if (state.phase() == IPShipCrossingDetector.Phase.CROSSED && throughOwnedFace) {
					Portal twin = oppositeFace(portal, nearby);
					// When the twin face has the session, the ship is left to that face without a
					// diagnostic.
					if (!haveSession && twin != null && hasSession(ship, twin)) {
						continue;
					}
					if (!ownsFace(twin, state, haveSession, false)) {
						declined(ship, portal, state, "wholly past the plane, but the opposite face owns the doorway");
						drawnAlong(level, ship, portal, normal, state, tick);
						continue;
					}
					if (!haveSession && (partnerPastFace(level, ship, portal, normal, tick) || partnerCrossesOtherFace(level, ship, portal))) {
						declined(ship, portal, state, "wholly past the plane, but the ships tied to it are on another passage");
						drawnAlong(level, ship, portal, normal, state, tick);
						continue;
					}
					String scaledRefusal = haveSession ? null : whyNotThroughScaled(level, ship, portal);
					if (scaledRefusal != null) {
						refusedScaled(ship, portal, scaledRefusal);
						holdBeforePlane(ship, portal, normal, state.maxDistance());
						// Returns rather than continues: the ship has just been moved back, so no
						// other portal is checked for it this call.
						return;
					}
					// Too many chained hand-offs this tick: only keep the session open.
					if (openOnly) {
						if (IPStraddleSessions.openOrRefresh(ship, portal, level, normal, tick)) {
							seen.add(key);
						}
						continue;
					}
					// refusalReason reuses a stored reason until its retry tick, so after a failed
					// load the move is not tried again for FAILED_HANDOFF_RETRY_TICKS.
					String refusal = refusalReason(ship, level, portal, tick);
					if (refusal != null) {
						if (refuse(ship, level, portal, normal, tick, refusal)) {
							seen.add(key);
						}
						return;
					}
					// Marking the key seen keeps the session through the sweep, which runs before
					// handOffAll; handOff closes it when the move happens.
					if (haveSession) {
						seen.add(key);
					}
					// Only queued here. Moves run in handOffAll after every ship has been checked,
					// so tied ships can be grouped.
					handoffs.add(new Handoff(ship, level, portal));
					return;
				}
				// Diagnostic only: a ship with no session is wholly past the plane, did not come
				// through the opening, and is moving.
				if (!haveSession && state.phase() == IPShipCrossingDetector.Phase.CROSSED && !throughOwnedFace && state.currentDirection() != IPShipCrossingDetector.Direction.NONE) {
					declined(ship, portal, state, "wholly past the plane without having entered through the opening (started before the plane: " + state.startedBeforePlane() + ")");
					drawnAlong(level, ship, portal, normal, state, tick);
				}
				// A crossed ship moving back toward the source keeps its session, so it can
				// straddle again.
				if (haveSession && state.phase() == IPShipCrossingDetector.Phase.CROSSED && state.currentDirection() == IPShipCrossingDetector.Direction.TOWARD_SOURCE) {
					seen.add(key);
					IPStraddleSessions.openOrRefresh(ship, portal, level, normal, tick);
					continue;
				}
				// An approaching ship keeps its session while keepsOpen holds and it is clear of
				// the frame by more than FRAME_TOUCHING.
				if (haveSession && state.phase() == IPShipCrossingDetector.Phase.APPROACHING && keepsOpen(key, state, tick) && IPShipCrossingDetector.frameContact(level, ship, blocks, portal, normal) < -FRAME_TOUCHING) {
					seen.add(key);
					IPStraddleSessions.openOrRefresh(ship, portal, level, normal, tick);
					continue;
				}
				if (haveSession) {
					// Past the plane or beside it, the reason is leaving the aperture. Among
					// approaching ships, one that would be kept open but touches the frame is
					// resting against it; one that is too far back and too old has backed out.
					IPStraddleSessions.close(key, state.phase() != IPShipCrossingDetector.Phase.APPROACHING ? "left the aperture" : keepsOpen(key, state, tick) ? "resting against the portal's frame" : "backed out");
					IPShipCrossingDetector.forget(ship.getUniqueId());
					return;
				}
		}
	}
	
	/**
	 * Lets a ship that has been stuck at least {@link #FRAME_STUCK_DEPTH} deep in a portal's frame
	 * for {@link #FRAME_STUCK_TICKS} pass through the overlapping frame blocks, until it is free of
	 * them again.
	 */
	private static void letThroughFrameIfStuck(ServerLevel level, ServerSubLevel ship, List<BlockPos> blocks, List<Portal> nearby, long tick) {
		UUID id = ship.getUniqueId();
		// overlapping gathers the overlapping frame blocks of every canonical nearby portal, while
		// deepest tracks the single largest overlap depth and its portal. With no blocks or no
		// portals, deepest stays at negative infinity.
		Map<BlockPos, Double> overlapping = new HashMap<>();
		double deepest = Double.NEGATIVE_INFINITY;
		Portal deepestPortal = null;
		for (Portal portal : nearby) {
			if (!isCanonicalFace(portal, nearby) || blocks.isEmpty()) {
				continue;
			}
			double depth = IPShipCrossingDetector.frameOverlaps(level, ship, blocks, portal, portal.getNormal().scale(-1), 0, overlapping);
			if (depth > deepest) {
				deepest = depth;
				deepestPortal = portal;
			}
		}
		// A ship already let through is released once no frame block overlaps it. While it stays
		// let through, its ghost set follows the overlapping blocks whenever they change.
		Set<BlockPos> current = LET_THROUGH.get(id);
		if (current != null) {
			if (overlapping.isEmpty()) {
				LET_THROUGH.remove(id);
				IPStraddleSessions.setGhosts(ship, level, List.of());
				IPPortalRims.setLetThrough(ship, false);
				LOGGER.info("[IPStraddle] ship {} is free of the portal frame: it collides with the frame again", id);
			} else if (!current.equals(overlapping.keySet())) {
				LET_THROUGH.put(id, new HashSet<>(overlapping.keySet()));
				IPStraddleSessions.setGhosts(ship, level, new ArrayList<>(overlapping.keySet()));
			}
			return;
		}
		// Example: an overlap of 0.3 first seen at tick 200 is let through at tick 210. Any tick
		// with an overlap below 0.25 drops the timer and the count starts over.
		if (deepest < FRAME_STUCK_DEPTH) {
			STUCK_SINCE.remove(id);
			return;
		}
		long since = STUCK_SINCE.computeIfAbsent(id, key -> tick);
		if (tick - since < FRAME_STUCK_TICKS) {
			return;
		}
		STUCK_SINCE.remove(id);
		// The ship is let through exactly the blocks overlapping it now. Later changes are tracked
		// by the branch above until it is free.
		LET_THROUGH.put(id, new HashSet<>(overlapping.keySet()));
		IPStraddleSessions.setGhosts(ship, level, new ArrayList<>(overlapping.keySet()));
		IPPortalRims.setLetThrough(ship, true);
		LOGGER.info(
			"[IPStraddle] ship {} is stuck {} blocks deep in the frame of portal {}: letting it through {} frame block(s) until it is free",
			id, String.format("%.2f", deepest), deepestPortal.getUUID(), overlapping.size()
		);
	}
	
	/**
	 * Whether an open session survives the hull not being at the plane: within
	 * {@link #KEEP_DISTANCE} of it, or younger than {@link #MIN_SESSION_TICKS}.
	 */
	private static boolean keepsOpen(IPStraddleSessions.Key key, IPShipCrossingDetector.State state, long tick) {
		IPStraddleSessions.Session session = IPStraddleSessions.get(key);
		// The session stays open while maxDistance is at least -0.5, or while it is young.
		// Example: a session opened at tick 100 stays open through tick 109 even with the ship two
		// blocks back.
		return state.maxDistance() >= -KEEP_DISTANCE || session != null && tick - session.openedTick < MIN_SESSION_TICKS;
	}
	
	/**
	 * @return a reason the ship cannot go through a scaled portal, or {@code null} when the portal
	 * is not scaled or the ship can be resized to its scale.
	 */
	@Nullable
	private static String whyNotThroughScaled(ServerLevel level, ServerSubLevel ship, Portal portal) {
		IPPortalSimilarity map = IPStraddleSessions.mapOf(portal);
		// SCALED_IMAGES_TEST skips the check entirely, as does an unscaled mapping.
		if (!map.isScaled() || IPStraddle.SCALED_IMAGES_TEST) {
			return null;
		}
		if (crossingGroup(level, ship).size() > 1) {
			return "ships tied to other ships do not go through portals that change size yet";
		}
		// The target scale is the current scale times the portal's scale. Example: a ship at scale
		// 2 through a portal of scale 0.5 must become scale 1.
		double toScale = IPShipScale.of(ship.logicalPose()) * map.scale();
		String refusal = IPPymCompat.whyNotResizable(ship, toScale);
		return refusal == null ? null : "it cannot become scale "
			+ String.format("%.3f", toScale) + " (" + refusal + ")";
	}
	
	/** Logs a scaled-portal refusal once, then keeps quiet until it changes. */
	private static void refusedScaled(ServerSubLevel ship, Portal portal, String reason) {
		Refusal last = REFUSALS.get(ship.getUniqueId());
		if (last == null || !last.portal().equals(portal.getUUID()) || !last.reason().equals(reason)) {
			LOGGER.info(
				"[IPStraddle] ship {} does not go through portal {} (scale {}): {}; pushed back",
				ship.getUniqueId(), portal.getUUID(), String.format("%.3f", portal.getScale()), reason
			);
			// The retry tick is 0, so refusalReason never reuses this entry; it only keeps
			// repeated messages from being logged.
			REFUSALS.put(ship.getUniqueId(), new Refusal(portal.getUUID(), reason, 0));
		}
	}
	
	/**
	 * Moves a refused ship back to {@link #HOLD_MARGIN} before the plane when it is closer than
	 * that, then pushes it back out of the portal.
	 */
	private static void holdBeforePlane(ServerSubLevel ship, Portal portal, Vec3 normal, double depth) {
		// depth is the maxDistance passed in. Example: at depth 0.3 the ship moves back 0.31 along
		// normal, leaving it 0.01 before the plane. At depth -0.5 it is already far enough back,
		// and only the push applies.
		if (depth > -HOLD_MARGIN) {
			RigidBodyHandle body = RigidBodyHandle.of(ship);
			if (body != null) {
				Vector3dc position = ship.logicalPose().position();
				double back = depth + HOLD_MARGIN;
				body.teleport(
					new Vector3d(position.x() - normal.x * back, position.y() - normal.y * back, position.z() - normal.z * back),
					new Quaterniond(ship.logicalPose().orientation())
				);
			}
		}
		// The push uses the portal's own normal, the reverse of normal, so it points back out of
		// the portal.
		IPSableBridge.pushBackOutOfPortal(ship, portal.getNormal(), REFUSED_PUSH_BACK_SPEED);
	}
	
	/** Why this crossing must wait or be refused, or {@code null} when it can go through now. */
	@Nullable
	private static String refusalReason(ServerSubLevel ship, ServerLevel level, Portal portal, long tick) {
		// The checks run in order: destination loaded, debug switch, a stored refusal still within
		// its retry window for this portal, scaling, then movability.
		ServerLevel dest = level.getServer().getLevel(portal.getDestDim());
		if (dest == null) {
			return "its destination " + portal.getDestDim().location() + " is not loaded";
		}
		if (DEBUG_REFUSE_HANDOFF) {
			return "hand-offs are switched off for testing (-Dip_aeronautics.debug.refuseHandoff)";
		}
		// A refusal through the same portal is reused until its retry tick.
		Refusal last = REFUSALS.get(ship.getUniqueId());
		if (last != null && last.portal().equals(portal.getUUID()) && tick < last.retryTick()) {
			return last.reason();
		}
		String scaled = whyNotThroughScaled(level, ship, portal);
		return scaled != null ? scaled : IPSableBridge.whyNotMovable(ship, level, dest);
	}
	
	/**
	 * Records a refused hand-off, keeps the ship's session open and pushes it back out of the
	 * portal. The message is logged only when it changes.
	 *
	 * @return whether the session is open
	 */
	private static boolean refuse(ServerSubLevel ship, ServerLevel level, Portal portal, Vec3 normal, long tick, String reason) {
		Refusal last = REFUSALS.get(ship.getUniqueId());
		if (last == null || !last.portal().equals(portal.getUUID()) || !last.reason().equals(reason)) {
			LOGGER.info(
				"[IPStraddle] ship {} is through portal {} but cannot be handed off: {}; pushed back",
				ship.getUniqueId(), portal.getUUID(), reason
			);
		}
		// The retry tick is kept while the refusal is for the same portal.
		long retryTick = last != null && last.portal().equals(portal.getUUID()) ? last.retryTick() : tick;
		REFUSALS.put(ship.getUniqueId(), new Refusal(portal.getUUID(), reason, retryTick));
		// The session is opened or refreshed even while the ship is pushed back, so the ship stays
		// in its straddle state rather than starting detection over.
		boolean open = IPStraddleSessions.openOrRefresh(ship, portal, level, normal, tick);
		IPSableBridge.pushBackOutOfPortal(ship, normal.scale(-1), REFUSED_PUSH_BACK_SPEED);
		return open;
	}
	
	/**
	 * Ship portals touching {@code inflated} that the ship does not carry, plus the portals of the
	 * ship's open sessions in this level, sorted by UUID. Breakable portals whose blocks are gone
	 * are broken and left out.
	 */
	private static List<Portal> nearbyPortals(ServerLevel level, ServerSubLevel ship, AABB inflated) {
		List<Portal> nearby = new ArrayList<>();
		for (Portal portal : IPPortalLookup.touching(level, inflated, p -> isShipPortal(p)
			&& !IPShipPortalAnchors.isCarriedBy(p, ship))) {
			// A breakable portal found broken is broken for good right here, as a side effect of
			// looking it up.
			if (portal instanceof BreakablePortalEntity breakable && !breakable.isIntactNow()) {
				LOGGER.info("[IPStraddle] ignoring and breaking {}: its portal blocks are no longer in place", portal);
				breakable.breakPortalNow();
				continue;
			}
			nearby.add(portal);
		}
		IPStraddleSessions.forEach(session -> {
			// Both comparisons are by identity: the session must belong to this very ship object
			// and this level.
			if (session.ship == ship && session.source == level && !session.portal.isRemoved() && !nearby.contains(session.portal)) {
				nearby.add(session.portal);
			}
		});
		// Sorting by UUID string gives a stable order, so the processing order and the portal
		// named in diagnostics are the same from tick to tick.
		nearby.sort(Comparator.comparing(portal -> portal.getUUID().toString()));
		return nearby;
	}
	
	/**
	 * A teleporting portal with a destination whose scale is 1, or a scaled one that ships may
	 * straddle.
	 */
	static boolean isShipPortal(Entity entity) {
		return entity instanceof Portal portal
			&& portal.isTeleportable()
			&& portal.getDestDim() != null
			&& (Math.abs(portal.getScale() - 1.0) <= 0.0001 || IPStraddle.straddlesScaledPortal(portal));
	}

	private static boolean hasSession(ServerSubLevel ship, Portal face) {
		return IPStraddleSessions.has(new IPStraddleSessions.Key(ship.getUniqueId(), face.getUUID()));
	}

	/**
	 * Per ship/portal key, holds the first tick on which a saved session's portal was not near.
	 * The entry is removed when the portal is near again.
	 */
	private static final Map<IPStraddleSessions.Key, Long> SAVED_PORTAL_MISSING_SINCE = new HashMap<>();
	/** How long a saved session's portal may be out of reach before the saved session is forgotten. */
	private static final long SAVED_PORTAL_GRACE = 200;

	/**
	 * Example: a portal last near at tick 499 gets entry 500. At tick 701 the difference is 201,
	 * above 200, so the saved session is forgotten.
	 */
	private static void forgetSavedPortalsAway(IPStraddleSavedSessions saved, UUID ship, List<Portal> nearby, long tick) {
		for (UUID portal : saved.portalsOf(ship)) {
			IPStraddleSessions.Key key = new IPStraddleSessions.Key(ship, portal);
			boolean near = false;
			for (Portal p : nearby)
				near |= p.getUUID().equals(portal);
			if (near) {
				SAVED_PORTAL_MISSING_SINCE.remove(key);
				continue;
			}
			if (tick - SAVED_PORTAL_MISSING_SINCE.computeIfAbsent(key, k -> tick) > SAVED_PORTAL_GRACE) {
				SAVED_PORTAL_MISSING_SINCE.remove(key);
				saved.remove(ship, portal);
			}
		}
	}

	/**
	 * Decides which of two back-to-back faces of one doorway takes a ship that has no session on
	 * either face.
	 */
	private static boolean ownsFace(@Nullable Portal twin, IPShipCrossingDetector.State state, boolean haveSession, boolean predicted) {
		// Without a twin, a session or a prediction, the face is owned only when entered toward the destination.
		if (twin == null || haveSession || predicted) {
			return true;
		}
		return state.sweptDirection() == IPShipCrossingDetector.Direction.TOWARD_DESTINATION;
	}

	@Nullable
	private static Portal oppositeFace(Portal portal, List<Portal> candidates) {
		// Prefers the linked flipped portal, looking it up by id in the portal's own server level
		// when the reference is unset. Geometry is used only when no such portal is found or it is
		// removed.
		PortalExtension extension = PortalExtension.get(portal);
		Portal flipped = extension.flippedPortal;
		if (flipped == null && extension.flippedPortalId != null
			&& portal.level() instanceof ServerLevel level
			&& level.getEntity(extension.flippedPortalId) instanceof Portal byId) {
			flipped = byId;
		}
		if (flipped != null && !flipped.isRemoved()) {
			return flipped;
		}
		// Otherwise a candidate at the same place, facing the opposite way, of the same size.
		for (Portal other : candidates) {
			// These tolerances are far tighter than samePassage's: origins within 1e-6 blocks and
			// normals within about 0.08 degrees.
			if (other != portal
				&& portal.getOriginPos().distanceToSqr(other.getOriginPos()) <= 1e-12
				&& portal.getNormal().dot(other.getNormal()) <= -0.999999
				&& Math.abs(portal.getWidth() - other.getWidth()) <= 1e-6
				&& Math.abs(portal.getHeight() - other.getHeight()) <= 1e-6) {
				return other;
			}
		}
		return null;
	}
	
	/**
	 * False when another candidate is a duplicate of the same face (same destination dimension,
	 * origin, destination, size and facing) with a smaller UUID string.
	 */
	private static boolean isCanonicalFace(Portal portal, List<Portal> candidates) {
		for (Portal other : candidates) {
			if (other == portal
				|| !portal.getDestDim().equals(other.getDestDim())
				|| portal.getOriginPos().distanceToSqr(other.getOriginPos()) > 1e-12
				|| portal.getDestPos().distanceToSqr(other.getDestPos()) > 1e-12
				|| Math.abs(portal.getWidth() - other.getWidth()) > 1e-6
				|| Math.abs(portal.getHeight() - other.getHeight()) > 1e-6
				|| portal.getNormal().dot(other.getNormal()) < 0.999999) {
				continue;
			}
			// Of duplicate faces, the one with the smallest UUID string is canonical. Any
			// duplicate with a smaller string makes this portal non-canonical.
			if (portal.getUUID().toString().compareTo(other.getUUID().toString()) > 0) {
				return false;
			}
		}
		return true;
	}
	
	/** Where {@link #handOff} sent a ship. */
	private record Arrival(ServerLevel level, ServerSubLevel ship) {
	}
	
	/**
	 * Moves one ship through the portal into the destination level, carrying its velocity
	 * through the portal's mapping, and resizes it for a scaled portal.
	 *
	 * @return the move, or {@code null} when the ship was not moved
	 */
	@Nullable
	private static IPSableBridge.Moved handOff(MinecraftServer server, Handoff handoff, Set<UUID> travelling) {
		ServerSubLevel ship = handoff.ship();
		// Rechecked at move time, because the ship or destination may have changed since the
		// hand-off was queued.
		if (ship.isRemoved()) {
			return null;
		}
		Portal portal = handoff.portal();
		ServerLevel dest = server.getLevel(portal.getDestDim());
		if (dest == null) {
			return null;
		}
		UUID shipId = ship.getUniqueId();
		String refusal = IPSableBridge.whyNotMovable(ship, handoff.level(), dest);
		if (refusal != null) {
			// The refusal is recorded and the ship pushed back through the same path used during
			// detection.
			refuse(ship, handoff.level(), portal, portal.getNormal().scale(-1), server.getTickCount(), refusal);
			// A group member that cannot move lets go of the ships tied to it.
			if (travelling.size() > 1) {
				IPShipRopeCompat.breakAttachedRopes(handoff.level(), ship, Set.of(shipId));
				IPShipJoints.prepareSpringsForMove(handoff.level(), ship, Set.of(shipId));
			}
			return null;
		}
		IPPortalSimilarity isometry = IPStraddleSessions.mapOf(portal);
		Vector3dc position = ship.logicalPose().position();
		// Position, last step and velocities all go through the portal's mapping: linear velocity
		// as a displacement, angular velocity as a direction.
		Vec3 destPos = isometry.mapPoint(new Vec3(position.x(), position.y(), position.z()));
		// The ship's last step, mapped through the portal, seeds the crossing detector on arrival.
		Vec3 seededStep = IPShipCrossingDetector.seededStep(ship);
		Vec3 arrivalDisplacement = isometry.mapDisplacement(seededStep != null ? seededStep
			: toVec3(position).subtract(toVec3(ship.lastPose().position())));
		Quaterniond rotation = new Quaterniond(isometry.rotation());
		IPSableBridge.Velocity carried = null;
		RigidBodyHandle body = RigidBodyHandle.of(ship);
		IPShipPortalAnchors.Mount mount = IPShipPortalAnchors.mountFor(portal);
		// For a mounted portal, the carried velocity comes from IPMountedStraddle, using both the
		// source and destination positions.
		if (body != null && mount != null) {
			Vector3d[] velocity = IPMountedStraddle.handoffVelocity(
				mount,
				isometry,
				toVec3(position),
				destPos,
				body.getLinearVelocity(new Vector3d()),
				body.getAngularVelocity(new Vector3d())
			);
			carried = new IPSableBridge.Velocity(velocity[0], velocity[1]);
		} else if (body != null) {
			carried = new IPSableBridge.Velocity(
				toVector(isometry.mapDisplacement(toVec3(body.getLinearVelocity(new Vector3d())))),
				toVector(isometry.mapDirection(toVec3(body.getAngularVelocity(new Vector3d()))))
			);
		}
		// Let-through and stuck state belong to the source frame, so they are dropped before the
		// move.
		if (LET_THROUGH.remove(shipId) != null) {
			IPStraddleSessions.setGhosts(ship, handoff.level(), List.of());
			IPPortalRims.setLetThrough(ship, false);
		}
		STUCK_SINCE.remove(shipId);
		IPStraddleSync.markHandedOff(new IPStraddleSessions.Key(shipId, portal.getUUID()));
		// Every session of the ship ends with the hand-off.
		for (IPStraddleSessions.Key key : IPStraddleSessions.keys()) {
			if (key.ship().equals(shipId)) {
				IPStraddleSessions.close(key, "handed off to " + dest.dimension().location());
			}
		}
		IPShipCrossingDetector.forget(shipId);
		LOGGER.info(
			"[IPStraddle] ship {} is through portal {}: handing off {} -> {} at {} " +
				"with velocity {}",
			shipId, portal.getUUID(), handoff.level().dimension().location(), dest.dimension().location(),
			destPos, carried == null ? "none" : carried.linear()
		);
		IPShipThroughPortalSync.resendLastPose(handoff.level(), ship);
		// Poses read before the move.
		Pose3d sentPose = new Pose3d(ship.lastNetworkedPose());
		Pose3d handoffPose = new Pose3d(ship.logicalPose());
		IPSableBridge.Moved moved = IPSableBridge.moveThroughPortal(ship, handoff.level(), dest, destPos, rotation, carried, travelling, true);
		if (IPStraddleDebugTrace.ENABLED && moved != null) {
			Pose3d mapped = isometry.mapPose(handoffPose);
			Pose3dc arrived = moved.sub().logicalPose();
			LOGGER.info(
				"[IPStraddle] trace: hand-off pose vs last sent {} m"
					+ "; arrived vs mapped: position {} m, rotation point {} (old {})"
					+ ", last pose {} m",
				handoffPose.position().distance(sentPose.position()),
				arrived.position().distance(mapped.position()), arrived.rotationPoint(), handoffPose.rotationPoint(),
				moved.sub().lastPose().position().distance(arrived.position())
			);
		}
		if (moved == null) {
			LOGGER.warn("[IPStraddle] hand-off of ship {} failed (see above)", shipId);
			onHandoffFailed(handoff, server.getTickCount(), travelling);
		} else {
			// Success clears the ship's refusal, so a later crossing starts without a stored
			// reason or retry tick.
			REFUSALS.remove(shipId);
			IPStraddleDebugTrace.onHandedOff(shipId, server.getTickCount());
			// Through a scaled portal the ship is resized by Pym to its scale before times the portal's scale.
			if (isometry.isScaled() && IPPymCompat.isLoaded()) {
				double fromScale = IPShipScale.of(handoffPose);
				double toScale = fromScale * isometry.scale();
				IPPymCompat.Resize refused = IPPymCompat.resizeNow(moved.sub(), toScale, new Vector3d(destPos.x, destPos.y, destPos.z));
				// Logged as resized only when Pym accepted the target scale. Otherwise the warning
				// states whether Pym chose another scale or refused, and why.
				if (refused != null && refused.acceptedAt(toScale)) {
					LOGGER.info(
						"[IPStraddle] ship {} resized {} -> {} by the portal of scale {}",
						shipId, String.format("%.3f", fromScale), String.format("%.3f", toScale),
						String.format("%.3f", isometry.scale())
					);
				} else {
					LOGGER.warn(
						"[IPStraddle] ship {} was to be scale {} on arrival, but Pym {}" +
							" ({})",
						shipId, String.format("%.3f", toScale),
						refused != null && refused.accepted()
							? "made it " + String.format("%.3f", refused.scale())
							: "refused",
						refused == null
							? "its resize API is not there"
							: refused.status() + ": " + refused.description()
					);
				}
			}
			// Gives the detector in the destination the mapped last step, the mapped portal
			// origin, the mapped through-direction and the current tick for the arrived sub-level.
			IPShipCrossingDetector.seedArrival(
				moved.sub(),
				arrivalDisplacement,
				isometry.mapPoint(portal.getOriginPos()),
				isometry.mapDirection(portal.getNormal().scale(-1)),
				server.getTickCount()
			);
			double arrivedScale = IPShipScale.of(moved.sub().logicalPose());
			// The longer message is used when the scale changed in the move or differs from 1.
			if (Math.abs(arrivedScale - IPShipScale.of(handoffPose)) > 1e-6 || Math.abs(arrivedScale - 1) > 1e-6) {
				LOGGER.info(
					"[IPStraddle] ship {} arrived in {} (plot-space shift {}, scale {} at arrival, {} before)",
					shipId, dest.dimension().location(), moved.shift(),
					arrivedScale, IPShipScale.of(handoffPose)
				);
			} else {
				LOGGER.info(
					"[IPStraddle] ship {} arrived in {} (plot-space shift {})",
					shipId, dest.dimension().location(), moved.shift()
				);
			}
			IPShipThroughPortalSync.onShipLeftDimension(server, shipId, handoff.level().dimension());
			IPShipThroughPortalSync.onShipArrived(dest, moved.sub());
			IPStraddleSeats.onHandedOff(handoff.level(), dest, shipId, moved);
			IPPhysicsStaffHooks.onShipMoved(handoff.level(), dest, shipId, portal, moved);
		}
		return moved;
	}
	
	/**
	 * Records a failed hand-off so it is retried only after {@link #FAILED_HANDOFF_RETRY_TICKS},
	 * and refuses the ship if it is still in its source level.
	 */
	private static void onHandoffFailed(Handoff handoff, long tick, Set<UUID> travelling) {
		UUID shipId = handoff.ship().getUniqueId();
		// Example: a failure at tick 500 makes refusalReason return this reason until tick 600.
		REFUSALS.put(shipId, new Refusal(handoff.portal().getUUID(), "loading it in the destination failed", tick + FAILED_HANDOFF_RETRY_TICKS));
		ServerSubLevelContainer container = SubLevelContainer.getContainer(handoff.level());
		// Only when the ship is still found in its source level is it refused and pushed back;
		// otherwise only the refusal is recorded.
		if (container != null
			&& container.getSubLevel(shipId) instanceof ServerSubLevel restored
			&& !restored.isRemoved()) {
			if (travelling.size() > 1) {
				IPShipRopeCompat.breakAttachedRopes(handoff.level(), restored, Set.of(shipId));
				IPShipJoints.prepareSpringsForMove(handoff.level(), restored, Set.of(shipId));
			}
			refuse(restored, handoff.level(), handoff.portal(), handoff.portal().getNormal().scale(-1), tick, "loading it in the destination failed");
		}
	}
	
	/** A ship ready to be handed off through a portal. */
	private record Handoff(
		ServerSubLevel ship,
		ServerLevel level,
		Portal portal
	) {
	}
	
	private static Vec3 toVec3(Vector3dc v) {
		return new Vec3(v.x(), v.y(), v.z());
	}
	private static Vector3d toVector(Vec3 v) {
		return new Vector3d(v.x, v.y, v.z);
	}
}
