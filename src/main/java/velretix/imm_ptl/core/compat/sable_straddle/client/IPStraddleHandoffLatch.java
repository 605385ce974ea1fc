/*
 * Holds a client ship copy whose slot is being removed while the ship may be crossing a straddle
 * portal, so it keeps drawing until a copy in another client world is compiled. deferRemoval
 * records the hold and tries to link at once; onTracked links later if the new copy appears
 * afterwards; tick releases on readiness, timeout or end of the hand-off, and release finishes the
 * slot removal that was skipped. Linking grafts the held snapshot history onto the new copy's
 * interpolator, and continueTimeline lets the new copy run on the held world's interpolation
 * pointer, which adjustPointer eases back to its own. followedPose makes the held copy draw at the
 * new copy's pose mapped back through the portal. All state sits in static maps shared by these
 * calls and emptied by clear.
 */
package velretix.imm_ptl.core.compat.sable_straddle.client;

import com.mojang.logging.LogUtils;

import dev.ryanhcode.sable.api.sublevel.ClientSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.network.client.SubLevelSnapshotInterpolator;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.render.SubLevelRenderData;
import dev.ryanhcode.sable.sublevel.render.vanilla.VanillaChunkedSubLevelRenderData;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;
import org.joml.Vector3dc;
import org.slf4j.Logger;

import velretix.imm_ptl.core.ClientWorldLoader;
import velretix.imm_ptl.core.compat.sable_straddle.IPPortalSimilarity;
import velretix.imm_ptl.core.compat.sable_straddle.IPShipScale;

/**
 * Delays the removal of a client ship copy that may be handing off through a straddle portal.
 * The held copy stays in its slot until the copy in another client world is drawable, the ship
 * is no longer handing off, or {@link #MAX_MILLIS} pass. While held, it can be linked to the new
 * copy so that its pose follows the new copy through the portal map.
 */
public final class IPStraddleHandoffLatch {

	private static final Logger LOGGER = LogUtils.getLogger();

	/** Longest time a copy is held before its removal goes through. */
	private static final long MAX_MILLIS = 3000L;

	private static final double MATCH_TOLERANCE = 0.001;

	/**
	 * The level and slot needed to finish the removal later, the held copy, an absolute deadline
	 * in epoch milliseconds (hold time plus MAX_MILLIS), and the scale read from its logical pose
	 * when it was held.
	 */
	private record Pending(ClientLevel level, int x, int z, ClientSubLevel ship, long deadline, double scale) {}

	/**
	 * Keyed by identity, so copies of one ship in different worlds are separate entries; a copy
	 * gets at most one entry.
	 */
	private static final Map<ClientSubLevel, Pending> PENDING = new IdentityHashMap<>();

	/** Ships whose new copy should be built at once, until the stored time. */
	private static final Map<UUID, Long> BUILD_AT_ONCE_UNTIL = new HashMap<>();

	private static final long BUILD_AT_ONCE_MILLIS = 1000L;

	/**
	 * Largest per-tick step of a borrowed pointer toward the own pointer; a gap of 0.35 closes
	 * over four ticks as 0.1, 0.1, 0.1, 0.05.
	 */
	private static final double TIMELINE_CONVERGENCE = 0.1;
	/**
	 * Gap in ticks beyond which the borrowed pointer is not eased and only counts unreachable
	 * ticks.
	 */
	private static final double TIMELINE_REACH = 20.00;
	private static final int TIMELINE_MAX_UNREACHABLE_TICKS = 100;

	/** Binds a held copy to the new copy in the destination world. */
	private static final class Link {
		final ClientSubLevel replacement;
		final IPPortalSimilarity isometry;
		/**
		 * New copy's rotation point minus the held reference rotation point; added after mapping
		 * held poses forward and subtracted after unmapping the new copy's pose.
		 */
		final Vector3dc plotShift;
		final long linkedAt = System.currentTimeMillis();
		/**
		 * Counts pose reads served from the new copy; only reported in the release log.
		 */
		int followedFrames;
		/** Guards against re-entering while the replacement's render pose is read. */
		boolean following;
		/**
		 * NaN never equals a float, so the cache misses until followedPose stores a tick; tick()
		 * resets it to NaN so an equal partial tick in a later tick is recomputed.
		 */
		float cachedPartialTick = Float.NaN;
		final Pose3d cached = new Pose3d();

		Link(ClientSubLevel replacement, IPPortalSimilarity isometry, Vector3dc plotShift) {
			this.replacement = replacement;
			this.isometry = isometry;
			this.plotShift = plotShift;
		}
	}

	/**
	 * Keyed by the held copy; an entry leaves when that copy is released or found removed.
	 */
	private static final Map<ClientSubLevel, Link> LINKS = new IdentityHashMap<>();

	/**
	 * Interpolation pointer a new copy borrows from the held copy's clock, eased back toward its
	 * own dimension's pointer.
	 */
	private static final class Timeline {
		double pointer;
		/** Ticks the own pointer was out of reach; past TIMELINE_MAX_UNREACHABLE_TICKS the timeline is dropped. */
		int unreachableTicks;

		Timeline(double pointer) {
			this.pointer = pointer;
		}
	}

	/**
	 * Keyed by the new copy, not the held one, since the new copy is the one that interpolates on
	 * the borrowed pointer.
	 */
	private static final Map<ClientSubLevel, Timeline> TIMELINES = new IdentityHashMap<>();

	private IPStraddleHandoffLatch() {
	}

	/** Drops all held copies, links and timelines. */
	static void clear() {
		PENDING.clear();
		BUILD_AT_ONCE_UNTIL.clear();
		LINKS.clear();
		TIMELINES.clear();
	}

	/**
	 * Try to hold a slot being removed. Returns true when this copy is now on hold and the
	 * remove-loop must skip it.
	 */
	public static boolean deferRemoval(Level removing, int ownerX, int ownerZ) {
		// Only client worlds hold copies; returning false lets the caller remove the slot as
		// usual.
		if (!(removing instanceof ClientLevel clientLevel)) {
			return false;
		}
		SubLevelContainer container = SubLevelContainer.getContainer(clientLevel);
		if (container == null || !(container.getSubLevel(ownerX, ownerZ) instanceof ClientSubLevel ship)) {
			return false;
		}
		if (PENDING.containsKey(ship)) {
			// Already held; a second slot removal should not strand it.
			return false;
		}
		// A ship not possibly handing off through a straddle is removed at once.
		if (!IPStraddleClientSessions.mayBeHandingOff(ship)) {
			return false;
		}
		// Only a copy still registered under its own UUID is held.
		if (container.getSubLevel(ship.getUniqueId()) != ship) {
			return false;
		}
		// The scale is captured at hold time and served by heldScale while the hold lasts.
		PENDING.put(ship, new Pending(clientLevel, ownerX, ownerZ, ship,
				System.currentTimeMillis() + MAX_MILLIS, IPShipScale.of(ship.logicalPose())));
		// Links now if the new copy already exists; otherwise onTracked links it when its UUID is
		// tracked.
		tryLink(ship);
		return true;
	}

	/**
	 * Releases every held copy in this level that sits in the given slot or carries the given id.
	 * A ship that reappears in another slot gets its new copy built at once for a short while.
	 */
	public static void releaseSlot(Level level, int x, int z, UUID id) {
		// Iterates a copy because release removes from PENDING during the loop.
		for (Pending pending : List.copyOf(PENDING.values())) {
			if (pending.level() == level
					&& (pending.x() == x && pending.z() == z || pending.ship().getUniqueId().equals(id))) {
				// The same UUID in a different slot of this level means the ship was added again
				// elsewhere; e.g. held at (3,4) and released for (5,4) opens a 1000 ms
				// build-at-once window for that UUID.
				if (pending.ship().getUniqueId().equals(id) && (pending.x() != x || pending.z() != z)) {
					BUILD_AT_ONCE_UNTIL.put(id, System.currentTimeMillis() + BUILD_AT_ONCE_MILLIS);
				}
				release(pending);
			}
		}
	}

	/** Whether this ship's copy should be built at once. */
	public static boolean buildAtOnce(SubLevel ship) {
		// Fast path for the common case of no open window.
		if (BUILD_AT_ONCE_UNTIL.isEmpty()) {
			return false;
		}
		Long until = BUILD_AT_ONCE_UNTIL.get(ship.getUniqueId());
		if (until == null) {
			return false;
		}
		// Expired windows are removed lazily, only when looked up.
		if (System.currentTimeMillis() > until) {
			BUILD_AT_ONCE_UNTIL.remove(ship.getUniqueId());
			return false;
		}
		return true;
	}

	/** A copy of this ship is running on a timeline borrowed from its held copy. */
	public static boolean onBorrowedTimeline(UUID ship) {
		// Linear scan because TIMELINES is keyed by copy identity, not by UUID.
		for (ClientSubLevel copy : TIMELINES.keySet()) {
			if (copy.getUniqueId().equals(ship)) {
				return true;
			}
		}
		return false;
	}

	/** The scale recorded when the ship was held, or {@link Double#NaN} when not held. */
	public static double heldScale(ClientSubLevel ship) {
		Pending pending = PENDING.get(ship);
		return pending == null ? Double.NaN : pending.scale();
	}

	/** A copy with this UUID is held somewhere. */
	public static boolean isPending(UUID ship) {
		// Linear scan for the same reason: PENDING is keyed by identity.
		for (ClientSubLevel pending : PENDING.keySet()) {
			if (pending.getUniqueId().equals(ship)) {
				return true;
			}
		}
		return false;
	}

	/** Once per client tick: release held copies whose new copy is ready, or that timed out. */
	public static void tick() {
		// With nothing held, the cache reset and timeline pruning below are skipped too.
		if (PENDING.isEmpty()) {
			return;
		}
		// Forces followedPose to read the new copy's pose again in this tick.
		for (Link link : LINKS.values()) {
			link.cachedPartialTick = Float.NaN;
		}
		if (!TIMELINES.isEmpty()) {
			// Drops timelines of new copies that have since been removed.
			TIMELINES.keySet().removeIf(SubLevel::isRemoved);
		}
		long now = System.currentTimeMillis();
		// Copy, since release and the removal branch change PENDING.
		for (Pending pending : new ArrayList<>(PENDING.values())) {
			// A held copy already removed elsewhere is dropped without release, leaving no slot to
			// remove.
			if (pending.ship().isRemoved()) {
				PENDING.remove(pending.ship());
				LINKS.remove(pending.ship());
				continue;
			}
			// Holding continues only while all three hold: deadline not passed, still possibly
			// handing off, and no drawable copy elsewhere; otherwise it is released.
			if (now <= pending.deadline() && IPStraddleClientSessions.mayBeHandingOff(pending.ship())
					&& !replacementReady(pending.ship())) {
				continue;
			}
			release(pending);
		}
	}

	/**
	 * The logged elapsed time is now minus (deadline minus MAX_MILLIS), which is the time since
	 * the hold began.
	 */
	private static void release(Pending pending) {
		PENDING.remove(pending.ship());
		Link link = LINKS.remove(pending.ship());
		LOGGER.debug("[IPStraddle] client: hand-off latch of ship {} released after {} ms ({}){}",
				pending.ship().getUniqueId(),
				System.currentTimeMillis() - (pending.deadline() - MAX_MILLIS),
				replacementReady(pending.ship()) ? "new copy compiled" : "no compiled new copy",
				link == null ? ", never linked to the new copy"
						: ", linked " + (System.currentTimeMillis() - link.linkedAt) + " ms, followed it for "
								+ link.followedFrames + " pose reads");
		// The slot was skipped by the remove-loop; finish the removal now.
		SubLevelContainer container = SubLevelContainer.getContainer(pending.level());
		// Removes only if the slot still holds this same copy, so a slot already reused by another
		// sub-level is left alone.
		if (container != null && container.getSubLevel(pending.x(), pending.z()) == pending.ship()) {
			container.removeSubLevel(pending.x(), pending.z(), SubLevelRemovalReason.REMOVED);
		}
	}

	/** A ship UUID was just tracked: bind any held copy of it in another level to the new copy. */
	public static void onTracked(Level level, UUID ship) {
		// Nothing is held or the world is not a client world, so there is nothing to link.
		if (PENDING.isEmpty() || !(level instanceof ClientLevel)) {
			return;
		}
		for (ClientSubLevel held : List.copyOf(PENDING.keySet())) {
			// Only held copies in other worlds are linked; a copy tracked again in its own world
			// is not a hand-off.
			if (held.getUniqueId().equals(ship) && held.getLevel() != level) {
				tryLink(held);
			}
		}
	}

	/**
	 * At most one link per held copy; a later call is a no-op once linked.
	 */
	private static void tryLink(ClientSubLevel held) {
		if (LINKS.containsKey(held)) {
			return;
		}
		// Walks the held copy's render sessions and links to the first live copy with the same
		// UUID in a loaded destination world other than its own.
		for (IPStraddleClientSessions.Session session : IPStraddleClientSessions.renderSessionsOf(held)) {
			ClientLevel destLevel = ClientWorldLoader.getOptionalWorld(session.destDim());
			if (destLevel == held.getLevel()) {
				continue;
			}
			ClientSubLevelContainer container = destLevel == null ? null
					: ClientSubLevelContainer.getContainer(destLevel);
			if (container != null && container.getSubLevel(held.getUniqueId()) instanceof ClientSubLevel replacement
					&& !replacement.isRemoved() && !PENDING.containsKey(replacement)) {
				link(held, replacement, session.map(), container);
				return;
			}
		}
	}

	/**
	 * Runs under each interpolator buffer's lock in turn, never both at once, by copying the held
	 * buffer first.
	 */
	private static void link(ClientSubLevel held, ClientSubLevel replacement, IPPortalSimilarity isometry,
			ClientSubLevelContainer container) {
		SubLevelSnapshotInterpolator interpolator = replacement.getInterpolator();
		// Copy the held history before touching the new copy's buffer.
		List<SubLevelSnapshotInterpolator.Snapshot> history;
		synchronized (held.getInterpolator().buffer) {
			history = new ArrayList<>(held.getInterpolator().buffer);
		}
		int added = 0;
		boolean droppedDuplicate = false;
		SubLevelSnapshotInterpolator.Snapshot heldMatch = null;
		SubLevelSnapshotInterpolator.Snapshot newMatch = null;
		synchronized (interpolator.buffer) {
			List<SubLevelSnapshotInterpolator.Snapshot> buffer = interpolator.buffer;
			// A new buffer of exactly two entries with the same pose loses its first entry; the
			// flag only feeds the log.
			if (buffer.size() == 2 && samePose(buffer.get(0).pose(), buffer.get(1).pose())) {
				buffer.remove(0);
				droppedDuplicate = true;
			}
			// Newest held snapshot whose mapped position matches a snapshot of the new copy.
			search:
			for (int h = history.size() - 1; h >= 0; h--) {
				// Newest held snapshot first, mapped through the portal, against every new
				// snapshot; the first pair within 0.001 blocks (1e-6 squared) wins, with
				// orientation not compared.
				Pose3d mapped = isometry.mapPose(history.get(h).pose());
				for (SubLevelSnapshotInterpolator.Snapshot candidate : buffer) {
					if (mapped.position().distanceSquared(candidate.pose().position()) <= 1e-06) {
						heldMatch = history.get(h);
						newMatch = candidate;
						break search;
					}
				}
			}
			// Reference for the shift: the matched held pose, else the newest held snapshot, else
			// the logical pose when the history is empty.
			Pose3dc heldReference = heldMatch != null ? heldMatch.pose()
					: history.isEmpty() ? held.logicalPose() : history.getLast().pose();
			// E.g. new rotation point (100,64,0) and held (40,64,0) give a shift of (60,0,0).
			Vector3d plotShift = new Vector3d(replacement.logicalPose().rotationPoint())
					.sub(heldReference.rotationPoint());
			LINKS.put(held, new Link(replacement, isometry, plotShift));
			if (heldMatch != null && !buffer.isEmpty()) {
				// Carry older held snapshots over, shifted onto the new copy's tick numbering.
				int offset = newMatch.gameTick() - heldMatch.gameTick();
				// Only held snapshots whose shifted tick comes before the new buffer's first tick
				// are added, so no tick is covered twice.
				int firstTick = buffer.getFirst().gameTick();
				for (SubLevelSnapshotInterpolator.Snapshot snapshot : history) {
					// E.g. held match 500 and new match 20 give offset -480; held ticks 495..500
					// become 15..20, and with a first new tick of 18 only 15, 16 and 17 are added.
					if (snapshot.gameTick() + offset < firstTick) {
						Pose3d mapped = isometry.mapPose(snapshot.pose());
						mapped.rotationPoint().add(plotShift);
						buffer.add(new SubLevelSnapshotInterpolator.Snapshot(snapshot.gameTick() + offset, mapped));
						added++;
					}
				}
				// Carried snapshots are appended at the end, so sorting restores tick order.
				buffer.sort(Comparator.comparingInt(SubLevelSnapshotInterpolator.Snapshot::gameTick));
			}
		}
		// A borrowed timeline needs both matched ticks to know the offset, so none is started
		// without a match.
		if (heldMatch != null) {
			continueTimeline(held, replacement, isometry, newMatch.gameTick() - heldMatch.gameTick());
		}
		LOGGER.debug("[IPStraddle] client: ship {} hand-off: new copy in {} linked to the held one"
				+ " ({}; {} older snapshot(s) carried over{}; {} new snapshot(s))",
				held.getUniqueId(), replacement.getLevel().dimension().location(),
				heldMatch == null ? "no snapshot pair matched"
						: "matched tick " + heldMatch.gameTick() + " -> " + newMatch.gameTick(),
				added,
				droppedDuplicate ? ", duplicate start snapshot dropped" : "",
				interpolator.buffer.size() - added);
	}

	/**
	 * Starts the new copy from the held copy's mapped poses and lets it run on the held
	 * dimension's interpolation clock, shifted by the tick offset.
	 */
	private static void continueTimeline(ClientSubLevel held, ClientSubLevel replacement, IPPortalSimilarity isometry,
			int offset) {
		// Needs the held world's container and both last poses to be mutable Pose3d; otherwise
		// neither pose is changed and no timeline starts.
		ClientSubLevelContainer heldContainer = ClientSubLevelContainer.getContainer(held.getLevel());
		if (heldContainer != null && held.lastPose() instanceof Pose3d heldLast
				&& replacement.lastPose() instanceof Pose3d replacementLast) {
			// The link was stored by link() just before this call, so the lookup finds it.
			Vector3dc plotShift = LINKS.get(held).plotShift;
			Pose3d last = isometry.mapPose(heldLast);
			last.rotationPoint().add(plotShift);
			Pose3d logical = isometry.mapPose(held.logicalPose());
			logical.rotationPoint().add(plotShift);
			// The new copy's last and logical poses are overwritten so its first frames start
			// where the held copy was drawn.
			replacementLast.set(last);
			replacement.logicalPose().set(logical);
			((IPClientSubLevelExt) replacement).ip_invalidateRenderPose();
			// The pointer starts at the held world's most recent interpolation tick plus the
			// offset, in the new copy's tick numbering.
			TIMELINES.put(replacement,
					new Timeline(heldContainer.getInterpolation().mostRecentInterpolationTick + offset));
		}
	}

	/**
	 * Advances a borrowed timeline by one tick and eases it toward the ship's own pointer.
	 * Returns the pointer the ship should interpolate at.
	 */
	public static double adjustPointer(ClientSubLevel ship, double pointer) {
		if (TIMELINES.isEmpty()) {
			return pointer;
		}
		Timeline timeline = TIMELINES.get(ship);
		if (timeline == null) {
			return pointer;
		}
		// Advances one tick per call, so this expects one call per ship per tick.
		timeline.pointer += 1.0;
		double gap = pointer - timeline.pointer;
		// Past 20 ticks of gap the borrowed pointer runs unchanged; after more than 100 such calls
		// the timeline is dropped and the own pointer is returned.
		if (Math.abs(gap) > TIMELINE_REACH) {
			if (++timeline.unreachableTicks > TIMELINE_MAX_UNREACHABLE_TICKS) {
				TIMELINES.remove(ship);
				return pointer;
			}
			return timeline.pointer;
		}
		// Clamps the step to ±0.1; e.g. own pointer 30.0 against 29.65 moves it to 29.75.
		timeline.pointer += Math.max(-TIMELINE_CONVERGENCE, Math.min(TIMELINE_CONVERGENCE, gap));
		// Once within 1e-6 of the own pointer the timeline ends and later calls return the own
		// pointer.
		if (Math.abs(pointer - timeline.pointer) < 1e-06) {
			TIMELINES.remove(ship);
			LOGGER.debug("[IPStraddle] client: ship {} back on its own dimension's interpolation clock",
					ship.getUniqueId());
		}
		return timeline.pointer;
	}

	/**
	 * Positions within 1e-6 blocks, and absolute dot product near 1 because q and -q are the same
	 * rotation.
	 */
	private static boolean samePose(Pose3dc a, Pose3dc b) {
		return a.position().distanceSquared(b.position()) <= 1e-12
				&& Math.abs(a.orientation().dot(b.orientation())) >= 0.999999999999;
	}

	/**
	 * The held copy's pose taken from its linked new copy through the portal map, or null when
	 * the ship is not linked.
	 */
	@Nullable
	public static Pose3dc followedPose(ClientSubLevel ship, float partialTick, boolean currentFrame) {
		// Fast path when no copy is linked.
		if (LINKS.isEmpty()) {
			return null;
		}
		Link link = LINKS.get(ship);
		// A link pointing at the copy itself would read its own pose, so it yields null.
		if (link == null || link.replacement.isRemoved() || link.replacement == ship) {
			return null;
		}
		// The cached object is shared and overwritten on the next miss, so callers should not keep
		// it.
		if (link.cachedPartialTick == partialTick) {
			return link.cached;
		}
		// Reading the new copy's render pose can call back here; a nested call returns null
		// instead of recursing.
		if (link.following) {
			return null;
		}
		link.following = true;
		Pose3dc replacementPose;
		try {
			// currentFrame chooses the pose of the frame being drawn over one computed at the
			// given partial tick.
			replacementPose = currentFrame ? link.replacement.renderPose()
					: link.replacement.renderPose(partialTick);
		} finally {
			link.following = false;
		}
		// Inverse of link(): unmap through the portal, then subtract the shift that was added
		// after mapping.
		Pose3d pose = link.isometry.unmapPose(replacementPose);
		pose.rotationPoint().sub(link.plotShift);
		link.cached.set(pose);
		link.cachedPartialTick = partialTick;
		link.followedFrames++;
		return link.cached;
	}

	/** Whether a live copy of the ship in another client world is drawable. */
	private static boolean replacementReady(ClientSubLevel ship) {
		// Before the client worlds are set up nothing counts as ready, so the hold runs on until
		// another condition ends it.
		if (!ClientWorldLoader.getIsInitialized()) {
			return false;
		}
		for (ClientLevel level : ClientWorldLoader.getClientWorlds()) {
			if (level == ship.getLevel()) {
				continue;
			}
			SubLevelContainer container = SubLevelContainer.getContainer(level);
			if (container == null) {
				continue;
			}
			// Looks the ship up by UUID in every other client world.
			SubLevel other = container.getSubLevel(ship.getUniqueId());
			if (other instanceof ClientSubLevel copy && !copy.isRemoved() && isDrawable(copy)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Any non-vanilla render data counts as drawable once present; null does not.
	 */
	private static boolean isDrawable(ClientSubLevel ship) {
		SubLevelRenderData data = ship.getRenderData();
		if (data instanceof VanillaChunkedSubLevelRenderData chunked) {
			// Drawable once it has sections and none is still uncompiled.
			boolean any = false;
			// Drawable only with at least one section and none UNCOMPILED; an empty section list
			// gives false.
			for (SectionRenderDispatcher.RenderSection section : chunked.allRenderSections()) {
				if (section.getCompiled() == SectionRenderDispatcher.CompiledSection.UNCOMPILED) {
					return false;
				}
				any = true;
			}
			return any;
		}
		return data != null;
	}
}
