/*
 * Each server tick first runs the rider, ragdoll, mounted-portal and through-portal-sync updates,
 * each inside its own failure guard, then on every fourth tick scans every level's ships:
 * scanLevel hands each ship to considerShip, which decides between ignoring it, shoving it clear
 * or calling moveThroughPortal. All per-ship state lives in static maps keyed by the ship's UUID
 * and is shared across scans, so a ship's hull centre must be recorded on one scan before a later
 * scan can see it moving into a portal. Only a scan that finished in every level prunes that
 * state, and clearState empties all of it together with the other ship-portal subsystems.
 */
package velretix.imm_ptl.core.compat.sable_integration;

import com.mojang.logging.LogUtils;

import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.plot.PlotChunkHolder;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Predicate;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.joml.Vector3dc;
import org.slf4j.Logger;

import velretix.imm_ptl.core.compat.IPPortalLookup;
import velretix.imm_ptl.core.compat.sable_physics.IPPhysicsBackend;
import velretix.imm_ptl.core.compat.sable_straddle.IPShipScale;
import velretix.imm_ptl.core.compat.sable_straddle.IPStraddle;
import velretix.imm_ptl.core.compat.ship_portals.IPShipPortalAnchors;
import velretix.imm_ptl.core.portal.Portal;
import velretix.imm_ptl.core.portal.nether_portal.BreakablePortalEntity;
import velretix.q_misc_util.my_util.DQuaternion;

/**
 * Moves Sable ships (sub-levels) through portals in one step.
 *
 * <p>Each scan looks for ships whose hull moves into a portal, checks that the ship
 * can take the portal's scale and that there is room on the far side, and then
 * moves the whole ship across. A refused ship is pushed back out of the portal; a
 * ship that stays stuck in a portal mouth after crossing is shoved clear of it.
 */
public final class IPShipPortalTraversalImpl {
	
	/**
	 * Shared by every method here; the ship id goes into each message so that lines from different
	 * ships can be told apart.
	 */
	private static final Logger LOGGER = LogUtils.getLogger();
	
	/**
	 * Scans run only on ticks divisible by this, for example ticks 0, 4 and 8, so hull centres and
	 * the approach test in enteredPortal are compared across four ticks.
	 */
	private static final int SCAN_INTERVAL_TICKS = 4;
	/**
	 * A ship that crossed, or was refused, at tick 1000 is not moved again before tick 1100, which
	 * stops the arrival position or a push-back from setting off another crossing at once.
	 */
	private static final int COOLDOWN_TICKS = 100; // 5s

	
	/**
	 * Compared with the hull box after it is inflated by one block, so a 130 by 130 by 130 hull
	 * (2,197,000) is skipped while a 100-block cube (102 cubed, 1,061,208) is not.
	 */
	private static final double MAX_SUBLEVEL_VOLUME = 2_000_000.0;
	/** A ship still overlapping a portal this long after crossing is shoved clear of it. */
	private static final int STUCK_TICKS = 10 * 20;

	/**
	 * Tick of each ship's last crossing or refused crossing; the cooldown in considerShip reads
	 * it.
	 */
	private static final Map<UUID, Long> LAST_MOVE_TICK = new HashMap<>();
	/**
	 * Ships that crossed and must leave every portal before they may cross again; an empty overlap
	 * check in considerShip removes them.
	 */
	private static final Set<UUID> SUPPRESSED_UNTIL_CLEAR = new HashSet<>();
	/**
	 * Tick at which a suppressed ship was first seen still overlapping a portal; it starts the
	 * stuck clock measured against STUCK_TICKS.
	 */
	private static final Map<UUID, Long> STUCK_SINCE = new HashMap<>();

	/**
	 * Hull centre from the previous scan; enteredPortal compares it with the current centre to
	 * tell which portal the ship is moving into.
	 */
	private static final Map<UUID, Vec3> LAST_HULL_CENTER = new HashMap<>();

	/** Builds held by Pym that were already reported at a portal (avoids log noise). */
	private static final Set<UUID> HELD_BUILDS_AT_PORTAL = new HashSet<>();

	/**
	 * A drop in plane offset of 0.05 blocks or less over one scan does not count as moving into a
	 * portal.
	 */
	private static final double STILL_EPSILON = 0.05;
	/**
	 * Added to the hull's largest size to give the radius of the area searched for portals and
	 * other ships near an arrival spot.
	 */
	private static final double KEEP_OUT_MARGIN = 32.0;

	/** Push-back speed for a refused crossing. */
	private static final double REFUSED_PUSH_BACK_SPEED = 1.0;
	
	/**
	 * In ticks, so a guarded part that keeps failing is reported at most once every 6000 ticks
	 * after its last report.
	 */
	private static final long TICK_FAILURE_LOG_INTERVAL = 6000;
	/**
	 * Keyed by the label given to guarded; each value holds the tick of the last report and the
	 * number of failures counted since then.
	 */
	private static final Map<String, long[]> TICK_FAILURES = new HashMap<>();

	/**
	 * Only static members; no instance is ever made.
	 */
	private IPShipPortalTraversalImpl() {
	}

	/**
	 * Empties every map and set here along with the other subsystems, so no ship keeps a cooldown,
	 * stuck clock or recorded centre into a later world.
	 */
	static void clearState() {
		LAST_MOVE_TICK.clear();
		SUPPRESSED_UNTIL_CLEAR.clear();
		STUCK_SINCE.clear();
		LAST_HULL_CENTER.clear();
		HELD_BUILDS_AT_PORTAL.clear();
		TICK_FAILURES.clear();
		// one lifecycle hook clears every ship-portal subsystem's world state
		IPShipThroughPortalSync.reset();
		IPShipRiderCarry.reset();
		IPShipRagdollGuard.reset();
		IPStraddle.clearState();
		IPShipPortalAnchors.clearState();
		IPPhysicsStaffHooks.clearState();
	}

	/** Starts straddling support and replays ship teleports left pending in the journal. */
	static void onServerStarted(MinecraftServer server) {
		IPStraddle.onServerStarted();
		IPShipTeleportJournal.replayPending(server);
	}

	/** Op players of a ship-portal server learn up front what is degraded. */
	static void onPlayerJoined(ServerPlayer player) {
		// A null reason means nothing is degraded and no one is told; otherwise only players with
		// permission level 2 or above get the message.
		String reason = IPPhysicsBackend.getFallbackReason();
		if (reason != null && player.hasPermissions(2)) {
			player.sendSystemMessage(Component.literal(
				"Immersive Portals Revamped: ships cannot straddle portals here, they cross in one step: " + reason
			).withStyle(ChatFormatting.GOLD));
		}
	}

	/**
	 * Runs one part of the tick and swallows anything it throws, so one failing subsystem cannot
	 * stop the rest of the tick; failures are counted, and after a report the count restarts and
	 * the report time is stored.
	 */
	private static void guarded(String part, long tick, Runnable action) {
		try {
			action.run();
		} catch (Throwable e) {
			long[] failure = TICK_FAILURES.computeIfAbsent(part, key -> new long[]{tick - TICK_FAILURE_LOG_INTERVAL, 0});
			failure[1]++;
			if (tick - failure[0] >= TICK_FAILURE_LOG_INTERVAL) {
				LOGGER.error(
					"[IPShipPortal] {} failed in the ship tick ({} time(s) since the last report)",
					part, failure[1], e
				);
				failure[0] = tick;
				failure[1] = 0;
			}
		}
	}

	/**
	 * Server tick count, used for scan timing, cooldowns, stuck clocks and failure reports.
	 */
	static void tick(MinecraftServer server) {
		long tick = server.getTickCount();

		guarded("riders' remounts", tick, () -> IPShipRiderCarry.tickPendingRemounts(server));
		guarded("the ragdoll guard", tick, IPShipRagdollGuard::tryRegister);

		// Ship-mounted portals and the through-portal sync run outside the
		// physics-step guard below.
		guarded("ship-mounted portals", tick, () -> IPShipPortalAnchors.tick(server));

		guarded("through-portal sync", tick, () -> IPShipThroughPortalSync.tick(server, tick));

		// Ships are not scanned or moved while a physics step is running; the subsystems above
		// have already been updated for this tick.
		if (SubLevelPhysicsSystem.IN_PHYSICS_STEP) {
			return;
		}

		// by default a ship crosses any portal it moves into in one step
		Function<ServerSubLevel, Predicate<Portal>> oneStep = ship -> ANY_PORTAL;

		// Where straddling is available it handles the portals itself; only with Pym
		// loaded do ships still cross some portals in one step here.
		if (IPStraddle.isAvailable()) {
			guarded("straddling", tick, () -> IPStraddle.tick(server, tick));
			if (!IPPymCompat.isLoaded()) {
				return;
			}
			// A resizing ship that is not straddling crosses any portal in one step;
			// any other ship only scaled portals that are not being straddled.
			oneStep = ship -> IPPymCompat.isResizing(ship) && !IPStraddle.straddles(ship)
				? ANY_PORTAL : SCALED_PORTAL;
		}

		// The straddling tick above runs every tick; only the scan for one-step crossings is
		// limited to every fourth tick.
		if (tick % SCAN_INTERVAL_TICKS != 0) {
			return;
		}

		// Prune by ships that exist, not ships that moved: a ship can be skipped
		// before its centre is recorded, and dropping its STUCK_SINCE every scan would
		// keep restarting its stuck-clock. A scan that failed midway has not seen
		// every ship, so it prunes nothing.
		HashSet<UUID> seenShips = new HashSet<>();
		// Set by a failure in any level, in which case pruneState is skipped for this scan.
		boolean scanFailed = false;
		for (ServerLevel level : server.getAllLevels()) {
			try {
				scanLevel(server, level, tick, seenShips, oneStep);
			} catch (Throwable e) {
				scanFailed = true;
				LOGGER.warn("[IPShipPortal] scan failed in {}: {}", level.dimension().location(), e.toString());
			}
		}
		if (!scanFailed) {
			pruneState(server, seenShips);
		}
	}

	/** Drop per-ship state for ships no longer present anywhere (bounded memory). */
	private static void pruneState(MinecraftServer server, Set<UUID> liveShips) {
		// Every ship with any state here, less the ships this scan listed, leaves the candidates
		// for removal.
		HashSet<UUID> stale = new HashSet<>();
		stale.addAll(LAST_MOVE_TICK.keySet());
		stale.addAll(SUPPRESSED_UNTIL_CLEAR);
		stale.addAll(STUCK_SINCE.keySet());
		stale.addAll(LAST_HULL_CENTER.keySet());
		stale.removeAll(liveShips);
		if (stale.isEmpty()) {
			return;
		}
		// A ship missing from the scan may only be held by Sable without being listed;
		// only a ship Sable no longer holds anywhere loses its state.
		stale.removeIf(uuid -> isHeldAnywhere(server, uuid));
		LAST_MOVE_TICK.keySet().removeAll(stale);
		SUPPRESSED_UNTIL_CLEAR.removeAll(stale);
		STUCK_SINCE.keySet().removeAll(stale);
		LAST_HULL_CENTER.keySet().removeAll(stale);
	}

	/**
	 * Asks each level's container whether it holds the ship; true as soon as one level does, false
	 * when no level has a container holding it.
	 */
	private static boolean isHeldAnywhere(MinecraftServer server, UUID shipId) {
		for (ServerLevel level : server.getAllLevels()) {
			ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
			if (container != null && container.getHoldingChunkMap().getHoldingSubLevel(shipId) != null) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Used where every portal counts, such as the held-build report and the default one-step
	 * crossing.
	 */
	private static final Predicate<Portal> ANY_PORTAL = p -> true;
	/**
	 * A scaled portal that is not being straddled; with straddling and Pym both present it limits
	 * the one-step crossing of non-resizing ships to such portals.
	 */
	private static final Predicate<Portal> SCALED_PORTAL = p -> !isUnscaled(p) && !IPStraddle.straddlesScaledPortal(p);

	private static void scanLevel(
		MinecraftServer server, ServerLevel level, long tick, Set<UUID> seenShips,
		Function<ServerSubLevel, Predicate<Portal>> oneStep
	) {
		// A level with no sub-level container has no ships to scan.
		ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
		if (container == null) {
			return;
		}
		List<ServerSubLevel> subLevels = container.getAllSubLevels();
		// cheap quick probe: most ticks with no ships loaded cost nothing
		if (subLevels.isEmpty()) {
			return;
		}

		// Walks a snapshot, so a ship moved to another level during this loop does not change the
		// list being walked.
		for (ServerSubLevel sub : List.copyOf(subLevels)) {
			if (sub.isRemoved()) {
				continue;
			}
			// Recorded before considerShip runs, so a ship whose check throws still counts as
			// present and keeps its state.
			seenShips.add(sub.getUniqueId());
			// computed per ship: the choice depends on the ship's own state
			Predicate<Portal> wanted = oneStep.apply(sub);
			try {
				// A failure for one ship is logged and the loop goes on with the next ship in the
				// level.
				considerShip(server, level, sub, tick, wanted);
			} catch (Throwable e) {
				LOGGER.warn("[IPShipPortal] ship {} failed", sub.getUniqueId(), e);
			}
		}
	}

	private static void considerShip(
		MinecraftServer server, ServerLevel level, ServerSubLevel sub, long tick, Predicate<Portal> wanted
	) {
		UUID shipId = sub.getUniqueId();
		// Ragdoll sub-levels never cross here, and no state is stored for them.
		if (IPShipRagdollGuard.isRagdollSubLevel(sub)) {
			return;
		}

		// A build held by Pym is left to Pocket: it neither crosses nor straddles.
		if (IPPymCompat.isHeldBuild(sub)) {
			// Reported once per ship while the set holds its id; the portal check is skipped for
			// builds already reported.
			if (!HELD_BUILDS_AT_PORTAL.contains(shipId)
				&& !overlappingPortals(level, IPSableBridge.worldAabb(sub).inflate(1), ANY_PORTAL).isEmpty()) {
				HELD_BUILDS_AT_PORTAL.add(shipId);
				LOGGER.info(
					"[IPShipPortal] ship {} at a portal is {} by Pym: left to Pocket, it neither crosses nor straddles",
					shipId, IPPymCompat.isWorn(sub) ? "worn" : "detached"
				);
			}
			return;
		}
		
		// Inflated by one block so a ship about to touch a portal already counts as overlapping
		// it.
		AABB hull = IPSableBridge.worldAabb(sub).inflate(1);
		// Volume of the inflated box; a ship over MAX_SUBLEVEL_VOLUME returns before its centre is
		// recorded.
		double volume = hull.getXsize() * hull.getYsize() * hull.getZsize();
		if (volume > MAX_SUBLEVEL_VOLUME) {
			return; // ignore unreasonably big ships
		}

		// the hull centre between scans tells which way the ship is moving
		Vec3 center = hull.getCenter();
		// The map now holds this scan's centre, and the returned value is the previous scan's.
		Vec3 previousCenter = LAST_HULL_CENTER.put(shipId, center);
		if (previousCenter == null) {
			return; // we have not seen this ship before
		}
		
		// Only portals the wanted predicate accepts for this ship, with broken nether portals
		// already removed.
		List<Portal> candidates = overlappingPortals(level, hull, wanted);

		// Leaving every portal ends the suppression after a crossing and stops any running stuck
		// clock.
		if (candidates.isEmpty()) {
			SUPPRESSED_UNTIL_CLEAR.remove(shipId);
			STUCK_SINCE.remove(shipId);
			return;
		}
		
		// Still overlapping a portal since its last crossing: once that has lasted
		// longer than STUCK_TICKS, shove it clear of the portal, clear of terrain and
		// other ships too, and let it cross again.
		if (SUPPRESSED_UNTIL_CLEAR.contains(shipId)) {
			// The first scan that finds it suppressed and still overlapping starts the clock; with
			// 200 ticks allowed and scans every four ticks, the shove comes on the first scan more
			// than 200 ticks later.
			long stuckSince = STUCK_SINCE.computeIfAbsent(shipId, id -> tick);
			if (tick - stuckSince > STUCK_TICKS) {
				// facingPortal picks the overlapped portal whose front the centre is furthest out
				// on, so the shove goes along that portal's normal.
				if (nudgeClearOfPortal(level, sub, facingPortal(candidates, center))) {
					SUPPRESSED_UNTIL_CLEAR.remove(shipId);
					STUCK_SINCE.remove(shipId);
					// Counts as a move, so the cooldown keeps the ship from crossing again right
					// after being shoved.
					LAST_MOVE_TICK.put(shipId, tick);
				} else {
					// nowhere clear to shove it: restart the clock and try again later
					STUCK_SINCE.put(shipId, tick);
				}
			}
			return;
		}

		// A ship that is not suppressed has no stuck clock running.
		STUCK_SINCE.remove(shipId);
		// Cross through the portal the ship is actually moving into, not just any
		// portal its hull happens to overlap.
		Portal portal = enteredPortal(candidates, previousCenter, center);
		// Null when the ship only touches portals without moving into any of them.
		if (portal == null) {
			return;
		}

		Long lastMove = LAST_MOVE_TICK.get(shipId);
		if (lastMove != null && tick - lastMove < COOLDOWN_TICKS) {
			// The centre was still recorded above, so once the cooldown ends the next scan can
			// cross if the ship is still moving into the portal.
			LOGGER.debug("[IPShipPortal] ship {} is moving into {} but crossed {} ticks ago; not moved", shipId, portal, tick - lastMove);
			return;
		}
		
		// A destination dimension the server does not have leaves the ship where it is.
		ServerLevel destLevel = server.getLevel(portal.getDestDim());
		if (destLevel == null) {
			return;
		}
		// From here the ship is either moved, or refused and pushed back.
		moveThroughPortal(level, destLevel, sub, portal, tick);
	}

	/**
	 * Moves the ship through the portal in one step, resizing it by the portal's
	 * scale afterwards when the portal changes scale.
	 */
	private static void moveThroughPortal(
		ServerLevel level, ServerLevel destLevel, ServerSubLevel sub, Portal portal, long tick
	) {
		// Refusals and crossings both write LAST_MOVE_TICK, so a refused ship also waits out the
		// cooldown before trying again.
		UUID shipId = sub.getUniqueId();

		/// A portal that changes scale is crossed only by a ship Pym can resize to
		/// the new scale right now; otherwise the crossing is refused and the ship is
		/// pushed back out, told why.
		double sizeFactor = isUnscaled(portal) || !portal.isTeleportChangesScale() ? 1 : portal.getScale();
		double fromScale = IPShipScale.of(sub.logicalPose());
		double toScale = fromScale * sizeFactor;
		if (sizeFactor != 1) {
			// A ship already being resized is refused outright; otherwise Pym reports why it could
			// not become toScale, and null means it can.
			String refusal = IPPymCompat.isResizing(sub)
				? "its size is changing" : IPPymCompat.whyNotResizable(sub, toScale);
			if (refusal != null) {
				LOGGER.info(
					"[IPShipPortal] ship {} cannot become scale {} through the portal of scale {} ({}); crossing refused",
					shipId, "%.3f".formatted(toScale), "%.3f".formatted(portal.getScale()),
					refusal
				);
				LAST_MOVE_TICK.put(shipId, tick);
				pushBackOutOfPortal(sub, portal);
				return;
			}
		}

		// Portals mounted on this ship break before it moves.
		IPShipPortalAnchors.shatterCarriedPortals(shipId, "its ship is going through a portal");

		// A rigid motion of the whole ship: arrive where its position maps and turned
		// by the portal's rotation. A null rotation keeps the ship's orientation.
		Vec3 destPos = portal.transformPoint(toVec3(sub));
		// Null keeps the ship's current orientation, including when the rotation could not be
		// read.
		Quaterniond rotation = portalRotation(portal);
		Vec3 outDir = portal.getContentDirection().normalize();
		/// the clearance test works on the hull as it will be after resizing
		AABB arrivalHull = scaledAbout(IPSableBridge.worldAabb(sub), toVec3(sub), sizeFactor);
		try {
			/// place the ship clear of the portal on the far side: half its size out in
			/// the exit direction plus a small margin, so it does not arrive with its
			/// near face still in the portal plane
			double halfExtent = 0.5 * Math.max(
				arrivalHull.getXsize(), Math.max(arrivalHull.getYsize(), arrivalHull.getZsize())
			);
			// With the 20-block hull above, the half extent is 10 and the arrival point moves 12
			// blocks along the exit direction.
			destPos = destPos.add(outDir.scale(halfExtent + 2));
		} catch (Throwable e) {
			// keep the mirrored position
		}
		try {
			// Takes the scaled block shape when the plot could be read, else tests the whole
			// arrival hull, and also keeps clear of nearby ship portals and other ships' hulls.
			Vec3 clear = IPShipArrivalClearance.findClearPosition(
				destLevel, shipId, arrivalHull, toVec3(sub),
				scaled(shipShape(sub), sizeFactor), destPos, rotation, outDir,
				portalBoxes(destLevel, destPos, arrivalHull), otherShipBoxes(destLevel, shipId, destPos, arrivalHull)
			);
			if (clear == null) {
				/// no room on the far side: push it back instead of arriving buried
				LOGGER.info(
					"[IPShipPortal] no room for ship {} on the far side of the portal in {}; crossing refused",
					shipId, destLevel.dimension().location()
				);
				LAST_MOVE_TICK.put(shipId, tick);
				pushBackOutOfPortal(sub, portal);
				return;
			}
			// The arrival point is the clear spot found rather than the mirrored one.
			destPos = clear;
		} catch (Throwable e) {
			// If the clearance search itself throws, the ship still crosses, to the point computed
			// before the search.
			LOGGER.warn(
				"[IPShipPortal] terrain clearance check failed for ship {}; arriving at the mirrored position: {}",
				shipId, e.toString()
			);
		}

		LOGGER.info(
			"[IPShipPortal] ship {} entered portal in {} -> {} at {}{}",
			shipId, level.dimension().location(), destLevel.dimension().location(), destPos,
			rotation == null ? "" : " (turned)"
		);

		// mark moved BEFORE the move so the resulting position cannot re-trigger
		LAST_MOVE_TICK.put(shipId, tick);
		// not crossed again until it has cleared every portal
		SUPPRESSED_UNTIL_CLEAR.add(shipId);

		// the previous centre means nothing after the move
		LAST_HULL_CENTER.remove(shipId);

		// Null when the move failed; the cooldown and suppression set above still apply, so the
		// ship waits before another attempt.
		IPSableBridge.Moved moved = IPSableBridge.moveThroughPortal(sub, level, destLevel, destPos, rotation);
		if (moved == null) {
			LOGGER.warn("[IPShipPortal] move failed for ship {} (see above)", shipId);
		}
		else {
			LOGGER.info(
				"[IPShipPortal] ship {} arrived in {} (plot-space shift {})",
				shipId, destLevel.dimension().location(), moved.shift()
			);

			/// the move keeps the ship's size; resize it to the destination scale now
			if (sizeFactor != 1) {
				// The resize is centred on the arrival point, the same point used to place the
				// scaled hull.
				IPPymCompat.Resize resized = IPPymCompat.resizeNow(
					moved.sub(), toScale, new Vector3d(destPos.x, destPos.y, destPos.z)
				);
				// Success needs a result that was accepted at exactly the wanted scale; an
				// accepted result at another scale, a refusal and a missing API are all logged as
				// warnings.
				if (resized != null && resized.acceptedAt(toScale)) {
					LOGGER.info(
						"[IPShipPortal] ship {} resized {} -> {} by the portal of scale {}",
						shipId, "%.3f".formatted(fromScale), "%.3f".formatted(toScale),
						"%.3f".formatted(portal.getScale())
					);
				} else {
					LOGGER.warn(
						"[IPShipPortal] ship {} was to be scale {} on arrival, but Pym {} ({})",
						shipId, "%.3f".formatted(toScale),
						resized != null && resized.accepted()
							? "made it " + "%.3f".formatted(resized.scale())
							: "refused",
						resized == null ? "its resize API is not there"
							: resized.status() + ": " + resized.description()
					);
				}
			}

			// Only after a successful move are the sync and the staff hooks told the ship left the
			// source level.
			IPShipThroughPortalSync.onShipLeftDimension(level.getServer(), shipId, level.dimension());
			IPPhysicsStaffHooks.onShipMoved(level, destLevel, shipId, portal, moved);
		}
	}

	// ---- finding room for the arrival ----------------------------------------------

	/** Boxes of the ship portals around the arrival area, inflated by one block. */
	private static List<AABB> portalBoxes(ServerLevel level, Vec3 center, AABB hull) {
		List<AABB> boxes = new ArrayList<>();
		// Searches the cube from searchArea; ship-mounted portals, non-teleportable ones and
		// others isShipPortal rejects add no box.
		for (Portal portal : IPPortalLookup.touching(level, searchArea(center, hull), p -> true)) {
			if (isShipPortal(portal)) {
				boxes.add(portal.getBoundingBox().inflate(1));
			}
		}
		return boxes;
	}

	/** Hulls of the other ships around the arrival area, except worn ones. */
	private static List<AABB> otherShipBoxes(ServerLevel level, UUID shipId, Vec3 center, AABB hull) {
		AABB area = searchArea(center, hull);
		List<AABB> boxes = new ArrayList<>();
		ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
		if (container != null) {
			for (ServerSubLevel other : container.getAllSubLevels()) {
				// Skips removed ships, the moving ship itself and worn builds; the rest are kept
				// when their hull meets the search area.
				if (!other.isRemoved() && !other.getUniqueId().equals(shipId) && !IPPymCompat.isWorn(other)) {
					AABB box = IPSableBridge.worldAabb(other);
					if (box.intersects(area)) {
						boxes.add(box);
					}
				}
			}
		}
		return boxes;
	}

	/** The area around {@code center} within the hull's largest size plus a margin. */
	private static AABB searchArea(Vec3 center, AABB hull) {
		// Example: a hull whose largest side is 20 gives a radius of 52, a 104-block cube around
		// the centre.
		double radius = Math.max(hull.getXsize(), Math.max(hull.getYsize(), hull.getZsize())) + KEEP_OUT_MARGIN;
		return new AABB(center, center).inflate(radius);
	}

	/**
	 * The ship's solid blocks, read from its plot and expressed as world-space
	 * offsets from the ship's position, with the world-space edges of one block.
	 *
	 * <p>Null when the plot has no solid blocks or cannot be read; the caller then
	 * tests the whole hull box.
	 */
	private static IPShipArrivalClearance.@Nullable Shape shipShape(ServerSubLevel sub) {
		try {
			Pose3dc pose = sub.logicalPose();
			Vector3dc position = pose.position();
			Vector3d plotPoint = new Vector3d();
			List<Vector3d> origins = new ArrayList<>();
			BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();

			// Only loaded plot chunks are read, so blocks in unloaded chunks add no offsets.
			for (PlotChunkHolder holder : sub.getPlot().getLoadedChunks()) {
				LevelChunk chunk = holder.getChunk();
				if (chunk == null) {
					continue;
				}
				int baseX = chunk.getPos().getMinBlockX();
				int baseZ = chunk.getPos().getMinBlockZ();
				LevelChunkSection[] sections = chunk.getSections();
				for (int index = 0; index < sections.length; index++) {
					LevelChunkSection section = sections[index];
					if (section == null || section.hasOnlyAir()) {
						continue;
					}
					// Turns the section index into the section's lowest block y, so y 0 to 15
					// inside it map to real plot heights.
					int baseY = SectionPos.sectionToBlockCoord(chunk.getSectionYFromSectionIndex(index));
					for (int y = 0; y < 16; y++) {
						for (int z = 0; z < 16; z++) {
							for (int x = 0; x < 16; x++) {
								BlockState state = section.getBlockState(x, y, z);
								if (state.isAir()) {
									continue;
								}
								pos.set(baseX + x, baseY + y, baseZ + z);
								// Non-air blocks without a collision shape take no room on arrival
								// and are skipped.
								if (state.getCollisionShape(chunk, pos).isEmpty()) {
									continue;
								}
								// Maps the block's minimum corner from plot space through the
								// ship's pose into world space; the shared vector is reused for
								// every block.
								pose.transformPosition(plotPoint.set(pos.getX(), pos.getY(), pos.getZ()));
								// Each stored offset is a new vector, relative to the pose
								// position, so the shape can later be placed at another position
								// or scaled about it.
								origins.add(plotPoint.sub(position, new Vector3d()));
							}
						}
					}
				}
			}
			if (origins.isEmpty()) {
				return null; // no solid blocks
			}

			// the block edges, computed once for all blocks
			Vector3d corner = pose.transformPosition(new Vector3d(0, 0, 0));
			Vector3d edgeX = pose.transformPosition(new Vector3d(1, 0, 0)).sub(corner);
			Vector3d edgeY = pose.transformPosition(new Vector3d(0, 1, 0)).sub(corner);
			Vector3d edgeZ = pose.transformPosition(new Vector3d(0, 0, 1)).sub(corner);
			return new IPShipArrivalClearance.Shape(origins, edgeX, edgeY, edgeZ);
		} catch (Throwable e) {
			LOGGER.warn(
				"[IPShipPortal] could not read the blocks of ship {}; testing its whole hull box: {}",
				sub.getUniqueId(), e.toString()
			);
			return null;
		}
	}

	/** Pushes a ship whose crossing was refused back out along the portal normal. */
	private static void pushBackOutOfPortal(ServerSubLevel sub, Portal portal) {
		// Goes along the portal's normal at REFUSED_PUSH_BACK_SPEED; the bridge carries out the
		// push.
		IPSableBridge.pushBackOutOfPortal(sub, portal.getNormal(), REFUSED_PUSH_BACK_SPEED);
	}

	/**
	 * The rotation a ship's orientation undergoes through this portal, or null to
	 * keep its orientation.
	 */
	private static Quaterniond portalRotation(Portal portal) {
		try {
			// A null rotation means the portal turns nothing, and the ship keeps its orientation.
			DQuaternion portalRotation = portal.getRotation();
			LOGGER.debug(
				"[IPShipPortal] portal geometry: in={} out={} rotation={}",
				portal.getNormal().scale(-1),
				portal.getContentDirection(),
				portalRotation == null ? "null (parallel - no turn)" : portalRotation.toString()
			);
			// Copies the four components into a JOML quaternion in x, y, z, w order for the move.
			return portalRotation == null ? null : new Quaterniond(
				portalRotation.getX(), portalRotation.getY(), portalRotation.getZ(), portalRotation.getW()
			);
		} catch (Throwable e) {
			LOGGER.warn("[IPShipPortal] heading transform failed, keeping orientation: {}", e.toString());
			return null;
		}
	}

	/**
	 * Teleports a ship stuck in the mouth of a portal clear of it, along the portal
	 * normal where there is room.
	 */
	private static boolean nudgeClearOfPortal(ServerLevel level, ServerSubLevel sub, Portal portal) {
		try {
			// Uses the hull without the one-block inflation, at the ship's current size.
			AABB hull = IPSableBridge.worldAabb(sub);
			// clear of the portal plane by more than HALF the ship
			double halfExtent = 0.5 * Math.max(hull.getXsize(), Math.max(hull.getYsize(), hull.getZsize()));
			Vec3 normal = portal.getNormal().normalize();
			Vec3 shipPos = toVec3(sub);
			// ask for a spot near the target that is actually clear
			Vec3 target = shipPos.add(normal.scale(halfExtent + 3));
			// Passing a null rotation tests the ship at its current orientation, the one it keeps
			// when teleported.
			target = IPShipArrivalClearance.findClearPosition(
				level, sub.getUniqueId(), hull, shipPos, shipShape(sub),
				target, null, normal,
				portalBoxes(level, target, hull), otherShipBoxes(level, sub.getUniqueId(), target, hull)
			);
			// False makes considerShip restart the stuck clock, so the next attempt comes after
			// another full wait.
			if (target == null) {
				LOGGER.info(
					"[IPShipPortal] ship {} is stuck in the portal mouth, but there is no room to shove it clear",
					sub.getUniqueId()
				);
				return false;
			}

			// Without a rigid body handle the ship cannot be teleported, which also counts as no
			// shove.
			RigidBodyHandle body = RigidBodyHandle.of(sub);
			if (body == null) {
				return false;
			}
			// Keeps the ship's current orientation and only changes its position.
			body.teleport(
				new Vector3d(target.x, target.y, target.z),
				new Quaterniond(sub.logicalPose().orientation())
			);
			LOGGER.info(
				"[IPShipPortal] ship {} was stuck in the portal mouth for 10s; shoved clear to {}",
				sub.getUniqueId(), target
			);
			return true;
		} catch (Throwable e) {
			LOGGER.warn("[IPShipPortal] could not free stuck ship: {}", e.toString());
			return false;
		}
	}

	/**
	 * The ship's pose position in world space, which is also the point the block shape and arrival
	 * hull are scaled about.
	 */
	private static Vec3 toVec3(ServerSubLevel sub) {
		Vector3d pos = sub.logicalPose().position();
		return new Vec3(pos.x(), pos.y(), pos.z());
	}

	/** All ship-able portals overlapping `hull`, keeping an already-broken one out of the way. */
	private static List<Portal> overlappingPortals(ServerLevel level, AABB hull, Predicate<Portal> wanted) {
		List<Portal> result = new ArrayList<>();
		// The lookup may return portals only near the hull, so each one is also tested for a real
		// box overlap below.
		for (Portal portal : IPPortalLookup.touching(level, hull, p -> true)) {
			if (!isShipPortal(portal) || !wanted.test(portal) || !portal.getBoundingBox().intersects(hull)) {
				continue;
			}

			// a nether portal whose portal blocks were broken still exists as an entity,
			// so break it
			if (portal instanceof BreakablePortalEntity breakable && !breakable.isIntactNow()) {
				LOGGER.info("[IPShipPortal] ignoring and breaking {}: its portal blocks are no longer in place", portal);
				// Breaking it has a side effect beyond this scan: the entity is gone for later
				// scans and for any other ship.
				breakable.breakPortalNow();
				continue;
			}

			result.add(portal);
		}
		return result;
	}

	/**
	 * A portal a ship may cross: teleportable, with a destination, unscaled unless
	 * Pym is loaded, and not mounted on a ship.
	 */
	private static boolean isShipPortal(Portal portal) {
		// Scaled portals count only while Pym is loaded, since only then can a ship be resized to
		// cross them.
		return portal.getTeleportable() && portal.getDestDim() != null
			&& (isUnscaled(portal) || IPPymCompat.isLoaded())
			&& !IPShipPortalAnchors.isShipMounted(portal);
	}

	/** A portal of scale 1, within a small tolerance. */
	private static boolean isUnscaled(Portal portal) {
		// Example: scale 1.00005 counts as unscaled, scale 1.001 does not.
		return Math.abs(portal.getScale() - 1) <= 1e-4;
	}

	/** Scales a box about a centre. */
	private static AABB scaledAbout(AABB hull, Vec3 centre, double factor) {
		// Factor 1 returns the same box, not a copy.
		if (factor == 1) {
			return hull;
		}
		return new AABB(
			centre.x + (hull.minX - centre.x) * factor, centre.y + (hull.minY - centre.y) * factor,
			centre.z + (hull.minZ - centre.z) * factor, centre.x + (hull.maxX - centre.x) * factor,
			centre.y + (hull.maxY - centre.y) * factor, centre.z + (hull.maxZ - centre.z) * factor
		);
	}

	/** The block footprint scaled about the ship's position. */
	private static IPShipArrivalClearance.@Nullable Shape scaled(
		IPShipArrivalClearance.@Nullable Shape shape, double factor
	) {
		if (shape == null || factor == 1) {
			return shape;
		}
		List<Vector3d> origins = new ArrayList<>(shape.blockOrigins().size());
		for (Vector3d origin : shape.blockOrigins()) {
			// Scaling the offsets and the edges by the same factor scales the shape about the
			// ship's position, matching scaledAbout on the hull.
			origins.add(new Vector3d(origin).mul(factor));
		}
		return new IPShipArrivalClearance.Shape(
			origins, new Vector3d(shape.edgeX()).mul(factor),
			new Vector3d(shape.edgeY()).mul(factor), new Vector3d(shape.edgeZ()).mul(factor)
		);
	}

	/** Signed side of a portal's plane. */
	private static double sideOffset(Portal portal, Vec3 point) {
		// Positive on the side the portal normal points to, negative behind the plane, in blocks
		// along a unit normal.
		return point.subtract(portal.getOriginPos()).dot(portal.getNormal());
	}

	/** The candidate whose front side the hull centre is furthest out on. */
	private static Portal facingPortal(List<Portal> candidates, Vec3 center) {
		// The first candidate is always taken, even with a negative offset, so the result is null
		// only for an empty list; considerShip calls it only with a non-empty one.
		Portal best = null;
		double bestSideOffset = 0;
		for (Portal portal : candidates) {
			double offset = sideOffset(portal, center);
			if (best == null || offset > bestSideOffset) {
				best = portal;
				bestSideOffset = offset;
			}
		}
		return best;
	}

	/**
	 * The portal this hull is driving into, or null if it is only near.
	 *
	 * <p>A hull overlapping several portals is often only near some of them, and the
	 * crossing uses one portal's transform, so it must be the one being entered.
	 */
	private static @Nullable Portal enteredPortal(List<Portal> candidates, Vec3 previousCenter, Vec3 center) {
		Portal best = null;
		// Example: a centre 3.0 blocks in front of a portal on the last scan and 2.5 now
		// approaches by 0.5 and qualifies; a drop of 0.05 or less does not.
		double bestApproach = STILL_EPSILON; // below this the ship counts as still
		for (Portal portal : candidates) {
			double before = sideOffset(portal, previousCenter);
			double approach = before - sideOffset(portal, center);
			// The ship must have started in front of the plane; among the portals it approaches,
			// the one closed on fastest wins.
			if (before > 0 && approach > bestApproach) {
				best = portal;
				bestApproach = approach;
			}
		}
		if (best == null) {
			LOGGER.debug("[IPShipPortal] ship touches {} but is not moving into it; not moved", facingPortal(candidates, center));
		}
		return best;
	}
	
}
