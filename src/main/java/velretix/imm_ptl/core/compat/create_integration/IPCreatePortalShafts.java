/*
 * Links Create kinetic ends that sit on opposite sides of a portal, and carries rotation and
 * stress across as if the two ends were joined. A server tick listener scans every portal each
 * SCAN_TICKS ticks, or on the next tick when a newly loaded shaft asks for it, and records each
 * matched pair in PAIRS and ALL. Pairs and saved drives that go unseen for a few scans are
 * dropped. Every tick, update picks a driving side for each loaded pair, makes the driven shaft
 * its own network source at the matching speed, and books each side's capacity and stress on the
 * other end. All state is static, shared across levels, and wiped when the server stops.
 */
package velretix.imm_ptl.core.compat.create_integration;

import com.mojang.logging.LogUtils;
import com.simibubi.create.content.kinetics.KineticNetwork;
import com.simibubi.create.content.kinetics.base.IRotate;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
import com.simibubi.create.content.kinetics.belt.BeltBlock;
import com.simibubi.create.content.kinetics.belt.BeltSlope;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

import velretix.imm_ptl.core.compat.IPPortalLookup;
import velretix.imm_ptl.core.compat.mixin_create.IPRotationPropagatorInvoker;
import velretix.imm_ptl.core.compat.portal_pieces.IPPortalFaces;
import velretix.imm_ptl.core.compat.portal_pieces.IPPortalFrame;
import velretix.imm_ptl.core.compat.portal_pieces.IPPortalPieceKind;
import velretix.imm_ptl.core.compat.portal_pieces.IPPortalShipFrames;
import velretix.imm_ptl.core.compat.ship_portals.IPShipPortals;
import velretix.imm_ptl.core.portal.Portal;
import velretix.imm_ptl.core.portal.global_portals.GlobalPortalStorage;

/**
 * Lets two Create shafts (or two kinetic belt ends) drive each other through a portal.
 */
public final class IPCreatePortalShafts {
	private static final Logger LOGGER = LogUtils.getLogger();
	private static final String TAG = "[IPPortalShafts] ";
	/**
	 * Read once from a JVM system property; when true, pair creation, dropping and share changes
	 * are logged.
	 */
	private static final boolean DEBUG = Boolean.getBoolean("ip_aeronautics.debug.portalShafts");
	
	/**
	 * Ticks between periodic scans; onServerTick also scans on any tick after scanSoon is set.
	 */
	private static final int SCAN_TICKS = 20;
	/** A pair or an orphan survives this many scans without its portal before it is dropped. */
	private static final int MISSED_SCANS = 3;
	/** Ticks a pair waits before trying to start again after a failed or looping drive. */
	private static final int LOOP_COOLDOWN_TICKS = 100;
	
	/** The largest number of block cells walked for one non-ship portal. */
	private static final int MAX_CELLS = 8192;
	
	/** A shaft end: the shaft block, and the face of it that turns. */
	record End(ResourceKey<Level> dimension, BlockPos pos, Direction side) {
	}
	
	/** A shaft or belt end found behind a portal. */
	private record FarEnd(ServerLevel level, End end, KineticBlockEntity be, float sign, boolean onShip) {
	}
	
	/** One portal link between two shaft ends. */
	static final class Pair {
		/**
		 * a is the near end from the scan that created the pair. Ends compare by record value, so
		 * a pair is looked up by dimension, position and side.
		 */
		final End a;
		final End b;
		/**
		 * Refreshed in stillLinked for moving pairs; step multiplies the driving face speed by it,
		 * so with sign -1 a face speed of 32 becomes -32 on the driven face.
		 */
		float sign; // +1: a spins with b. -1: against.
		/**
		 * update dissolves the pair only when this portal is removed with a reason that destroys
		 * it.
		 */
		Portal portal; // Any portal joining the ends, refreshed each scan
		/**
		 * stillLinked re-runs link from this end, so it must be the end the current portal was
		 * found facing.
		 */
		End portalEnd; // The end `portal` was found from
		/** One of the ends or the portal is carried by a ship, so the link is re-checked every tick. */
		final boolean moving;
		/** The pair joins two belt ends rather than two shafts. */
		final boolean belt;
		/**
		 * Null while no drive runs; set by tryStart or adopt, and cleared by release, step or
		 * dissolve. The driven end is always other(driver).
		 */
		@Nullable End driver; // The end currently handing its motion across
		/**
		 * Filled by step through upstream; feedsBack and dependsOn test membership in other pairs'
		 * sets to find loops that pass through several portals.
		 */
		Set<Pair> upstream = Set.of(); // Pairs the driving side takes its motion from, this one included
		/** Stress contributions booked on {@link #a} and {@link #b}: each end carries the other side's own
		capacity and load. Cleared by {@link #clearShares}. */
		float capacityA, loadA, capacityB, loadB;
		/**
		 * Consecutive scans that did not see this pair; reset to 0 when seen.
		 */
		int missed;
		/** Tick until which this pair does not try to start a drive: see {@link #tryStart}. */
		long idleUntil;
		
		/**
		 * The pair starts with no driver and zero shares, and portalEnd defaults to a because the
		 * creating scan found the portal from that end.
		 */
		Pair(End a, End b, float sign, Portal portal, boolean moving, boolean belt) {
			this.a = a;
			this.b = b;
			this.sign = sign;
			this.portal = portal;
			this.portalEnd = a;
			this.moving = moving;
			this.belt = belt;
		}
		
		/**
		 * Returns a for any end that is not a, so it must only be given one of the pair's own
		 * ends.
		 */
		End other(End end) {
			return end.equals(a) ? b : a;
		}
		
		/**
		 * Order-free, so a link found from either side of the portal matches.
		 */
		boolean joins(End x, End y) {
			return (a.equals(x) && b.equals(y)) || (a.equals(y) && b.equals(x));
		}
		
		/**
		 * Called whenever a drive stops, so a new drive does not subtract stale shares in
		 * shareStress.
		 */
		void clearShares() {
			capacityA = 0;
			loadA = 0;
			capacityB = 0;
			loadB = 0;
		}
	}
	
	/** Pairs by either end, so a shaft is claimed at most once. */
	private static final Map<End, Pair> PAIRS = new HashMap<>();
	/**
	 * Every live pair once, in insertion order; scan and update walk copies of it because dissolve
	 * removes from it.
	 */
	private static final Set<Pair> ALL = new LinkedHashSet<>();
	
	/** Shafts loaded with saved portal state that no pair has claimed yet, with the scans they have missed.
	Weak, so a removed shaft is not held. */
	private static final Map<KineticBlockEntity, Integer> ORPHANS = new WeakHashMap<>();
	
	/** Shafts sitting against a global portal's plane, which are checked directly instead of walking the
	portal's area. */
	private static final Set<KineticBlockEntity> AT_GLOBAL = Collections.newSetFromMap(new WeakHashMap<>());
	
	/** The ends given a stress share last tick, so shares no longer renewed can be reset. */
	private static Set<KineticBlockEntity> shared = Set.of();
	
	/**
	 * Set by onInitialize and consumed on the next tick, so a scan follows a relevant shaft's load
	 * without waiting up to SCAN_TICKS.
	 */
	private static boolean scanSoon;
	/**
	 * Server ticks since start or the last clear; drives the scan period and the idleUntil
	 * cooldowns.
	 */
	private static long tick;
	
	private IPCreatePortalShafts() {
	}
	
	/**
	 * Each call adds another pair of listeners, so this must run once.
	 */
	public static void init() {
		NeoForge.EVENT_BUS.addListener(ServerTickEvent.Post.class, event -> onServerTick(event.getServer()));
		NeoForge.EVENT_BUS.addListener(ServerStoppedEvent.class, event -> clear());
	}
	
	/**
	 * Resets all static state, so a later server in the same process starts empty; tick restarts
	 * at 0 along with the pairs that held idleUntil values.
	 */
	private static void clear() {
		PAIRS.clear();
		ALL.clear();
		ORPHANS.clear();
		AT_GLOBAL.clear();
		shared = Set.of();
		scanSoon = false;
		tick = 0;
	}
	
	/**
	 * Called when a kinetic block entity is initialized. Requests a scan if the shaft may take part in a
	 * portal link.
	 */
	public static void onInitialize(KineticBlockEntity be) {
		// Only server-side block entities take part.
		if (!(be.getLevel() instanceof ServerLevel level)) {
			return;
		}
		
		// A shaft may sit against several global portals; AT_GLOBAL is a set, so it is held once.
		for (Portal global : GlobalPortalStorage.getGlobalPortals(level)) {
			if (againstPlane(global, be.getBlockPos())) {
				AT_GLOBAL.add(be);
				scanSoon = true;
			}
		}
		
		// A shaft with saved state becomes an orphan and skips the neighbor check below, since a
		// scan must settle its saved drive either way.
		if (((IPPortalShaftEnd) be).ip$hasPortalState()) {
			// Saved portal state: a scan either finds its pair again or clears it
			ORPHANS.putIfAbsent(be, 0);
			scanSoon = true;
			return;
		}
		
		// Otherwise a scan is requested only when some loaded neighbor presents a portal face
		// toward this shaft.
		BlockPos pos = be.getBlockPos();
		for (Direction side : Direction.values()) {
			BlockPos next = pos.relative(side);
			if (level.isLoaded(next)
				&& IPPortalFaces.facesPortalBlock(level.getBlockState(next), side)) {
				scanSoon = true;
				return;
			}
		}
	}
	
	/**
	 * Scans first, so pairs found this tick are driven in this tick's update.
	 */
	private static void onServerTick(MinecraftServer server) {
		tick++;
		
		if (scanSoon || tick % SCAN_TICKS == 0) {
			scanSoon = false;
			scan(server);
		}
		
		// update also runs with no pairs left while shared is non-empty, so ends of a
		// just-dissolved pair get their shares reset to zero.
		if (!ALL.isEmpty() || !shared.isEmpty()) {
			update(server);
		}
	}
	
	// === scanning: find pairs ===
	
	private static void scan(MinecraftServer server) {
		// Identity set of the pairs confirmed during this scan; found adds each one.
		Set<Pair> seen = Collections.newSetFromMap(new IdentityHashMap<>());
		for (ServerLevel level : server.getAllLevels()) {
			List<Portal> portals = new ArrayList<>();
			for (Entity entity : level.getAllEntities()) {
				if (entity instanceof Portal portal) {
					portals.add(portal);
				}
			}
			// Global portals from the storage are added unless already collected as entities, so
			// none is scanned twice.
			for (Portal global : GlobalPortalStorage.getGlobalPortals(level)) {
				if (!portals.contains(global)) {
					portals.add(global);
				}
			}
			for (Portal portal : portals) {
				scanPortal(level, portal, seen);
			}
		}
		
		// A pair unseen in three scans in a row reaches missed 3 and is dropped; while either end
		// is unloaded its counter keeps rising without dropping it.
		for (Pair pair : new ArrayList<>(ALL)) {
			if (seen.contains(pair)) {
				pair.missed = 0;
			} else if (++pair.missed >= MISSED_SCANS
				&& isLoaded(server, pair.a) && isLoaded(server, pair.b)) {
				// A pair with an end beyond the load edge is not known dead, only unknown
				dissolve(server, pair, "its portal is gone");
			}
		}
		
		// Copy of the keys, since the loop removes entries.
		for (KineticBlockEntity be : new ArrayList<>(ORPHANS.keySet())) {
			int missed = ORPHANS.get(be);
			if (be.isRemoved() || inPair(be)) {
				ORPHANS.remove(be);
				continue;
			}
			// A fresh orphan goes 0 to 1 to 2 and is cleared on the third unmatched scan; scanCell
			// resets it to 0 while its far side is unloaded.
			if (missed + 1 >= MISSED_SCANS) {
				// No portal found for it any more: drop the saved drive
				ORPHANS.remove(be);
				LOGGER.info("{}{} {}: no portal any more, saved portal drive cleared",
					TAG, be.getLevel().dimension().location(), be.getBlockPos().toShortString());
				// Stopping the drive and zeroing the share undo what the shaft was restored with
				// on load.
				stopDriving(be);
				setShare(be, 0, 0);
				continue;
			}
			ORPHANS.put(be, missed + 1);
		}
	}
	
	/**
	 * Looks for shaft ends behind one portal: the known shafts at a global portal, the world cells behind
	 * an axis-aligned portal without a carrier, and the carrier ship's cells for a ship-mounted one.
	 */
	private static void scanPortal(ServerLevel level, Portal portal, Set<Pair> seen) {
		// Scale of the portal's near side; it widens the search region below and is passed to
		// blockForBlock.
		double nearScale = IPShipPortals.sideScale(portal, true);
		if (portal.isRemoved() || !portal.isTeleportable()
			|| !IPPortalFaces.blockForBlock(portal, nearScale)) {
			return;
		}
		Vec3 normal = portal.getNormal();
		// The axis direction nearest the normal; for an axis-aligned portal it is exactly the
		// normal's direction.
		Direction front = Direction.getNearest(normal.x, normal.y, normal.z);
		
		if (portal.getIsGlobal()) {
			// Global portals are too large to walk: check the shafts known to sit against them
			for (KineticBlockEntity be : new ArrayList<>(AT_GLOBAL)) {
				if (!be.isRemoved() && be.getLevel() == level && againstPlane(portal, be.getBlockPos())) {
					// Only the side facing back against the normal is tried, since the shaft sits
					// in front of the plane.
					scanCell(level, portal, be.getBlockPos(), null, front.getOpposite(), seen);
				}
			}
			return;
		}
		
		// The portal's box pushed 1.5 scaled blocks out along its normal, covering the cells just
		// in front of it.
		AABB region = portal.getBoundingBox().expandTowards(normal.scale(1.5 * nearScale));
		UUID ownShip = IPShipPortals.ownSideCarrier(portal);
		
		// A dot of at least 0.999 between the axis direction and the unit normal means the portal
		// faces straight along an axis.
		if (ownShip == null && Vec3.atLowerCornerOf(front.getNormal()).dot(normal) >= 0.999) {
			// Only an axis-aligned portal lines up with world cells
			scanCells(level, portal, region.deflate(0.001), null, front.getOpposite(), seen);
		}
		
		// A ship-carried portal has only its carrier ship's cells walked, in ship-local
		// coordinates, with all six sides tried.
		if (IPPortalFaces.SABLE && ownShip != null) {
			for (IPPortalFrame ship : IPPortalShipFrames.shipsTouching(level, region.inflate(nearScale))) {
				if (!ship.ship().equals(ownShip)) {
					continue;
				}
				scanCells(level, portal, toLocalBounds(ship, region.inflate(0.5 * nearScale)),
					ship, null, seen);
			}
		}
	}
	
	private static void scanCells(ServerLevel level, Portal portal, AABB cells, @Nullable IPPortalFrame frame,
								  @Nullable Direction onlySide, Set<Pair> seen) {
		// BlockPos.containing floors each coordinate, so max names the cell holding the box's far
		// edge.
		BlockPos min = BlockPos.containing(cells.minX, cells.minY, cells.minZ);
		BlockPos max = BlockPos.containing(cells.maxX, cells.maxY, cells.maxZ);
		Iterable<BlockPos> candidates;
		if (frame != null) {
			candidates = IPPortalShipFrames.blockEntitiesIn(frame, min, max);
		} else {
			// Counted inclusively and as a long; a region from (0,0,0) to (15,15,31) holds
			// 16*16*32 = 8192 cells, the most walked.
			long volume = (long) (max.getX() - min.getX() + 1) * (max.getY() - min.getY() + 1)
				* (max.getZ() - min.getZ() + 1);
			if (volume > MAX_CELLS) {
				// Too large a region to walk cell by cell
				return;
			}
			candidates = BlockPos.betweenClosed(min, max);
		}
		for (BlockPos cell : candidates) {
			scanCell(level, portal, cell, frame, onlySide, seen);
		}
	}
	
	private static void scanCell(ServerLevel level, Portal portal, BlockPos cell,
								 @Nullable IPPortalFrame frame, @Nullable Direction onlySide, Set<Pair> seen) {
		// Unloaded cells are skipped, not loaded.
		if (!level.isLoaded(cell) || !(level.getBlockEntity(cell) instanceof KineticBlockEntity be)) {
			return;
		}
		// The cell must belong to the ship frame being scanned
		if (frame != null && !frame.holds(level, cell)) {
			return;
		}
		for (Direction side : onlySide != null ? new Direction[]{onlySide} : Direction.values()) {
			// Belt ends pair regardless of neighbors; a shaft face pairs only when it has a shaft
			// on that side and nothing in the level connects to it there.
			boolean belt = isBeltEnd(be.getBlockState(), side);
			if (!belt && (!hasShaft(level, cell, be.getBlockState(), side) || isJoinedInLevel(level, cell, side))) {
				// An in-level neighbor is a connection Create already runs, not a portal driver
				continue;
			}
			FarEnd far = link(portal, level, cell, side, frame);
			if (far == null) {
				// The far side is not loaded yet: a saved shaft keeps waiting for it
				if (ORPHANS.containsKey(be) && !isFarSideLoaded(portal)) {
					ORPHANS.put(be, 0);
				}
				continue;
			}
			// cell may be the mutable position reused by betweenClosed, so an immutable copy goes
			// into the End used as a map key.
			found(level, be, new End(level.dimension(), cell.immutable(), side), far, portal, frame != null, seen);
		}
	}
	
	/** Whether the given side of the cell faces a global portal whose plane the cell sits against. */
	private static boolean facesStackPlane(Level level, BlockPos pos, Direction side) {
		for (Portal portal : GlobalPortalStorage.getGlobalPortals(level)) {
			// A dot below -0.9 means the side points into the portal, against its normal.
			if (againstPlane(portal, pos) && Vec3.atLowerCornerOf(side.getNormal()).dot(portal.getNormal()) < -0.9) {
				return true;
			}
		}
		return false;
	}
	
	private static boolean againstPlane(Portal portal, BlockPos pos) {
		// A block center strictly between 0 and 1 from the plane counts as against it; at 0, or at
		// 1 and beyond, it does not.
		double distance = portal.getDistanceToPlane(Vec3.atCenterOf(pos));
		return distance > 0 && distance < 1;
	}
	
	// === the far side ===
	
	/**
	 * Whether the portal's destination is loaded, together with the far side's carrier ship if it has one.
	 */
	private static boolean isFarSideLoaded(Portal portal) {
		// The far side needs a server destination level with the block at the destination point
		// loaded.
		if (!(portal.getDestWorld() instanceof ServerLevel farLevel)
			|| !farLevel.isLoaded(BlockPos.containing(portal.getDestPos()))) {
			return false;
		}
		UUID farShip = IPShipPortals.farSideCarrier(portal);
		// A far carrier ship must also touch a 2-block box around the destination point; when
		// IPPortalFaces.SABLE is false the ship is not checked.
		return farShip == null || !IPPortalFaces.SABLE
			|| IPPortalShipFrames.shipsTouching(farLevel, AABB.ofSize(portal.getDestPos(), 2, 2, 2))
			.stream().anyMatch(ship -> ship.ship().equals(farShip));
	}
	
	private static void found(ServerLevel level, KineticBlockEntity be, End near, FarEnd far,
							  Portal portal, boolean nearOnShip, Set<Pair> seen) {
		// PAIRS holds both ends as keys, so this also finds a pair where near is the b end.
		Pair existing = PAIRS.get(near);
		if (existing != null) {
			if (existing.joins(near, far.end())) {
				// portalEnd must follow portal so stillLinked re-links from the end this portal
				// was found from.
				existing.portal = portal; // A second portal across, equally good
				existing.portalEnd = near;
				seen.add(existing);
				return;
			}
			// A near end now linked elsewhere loses its old pair before a new one is tried.
			dissolve(level.getServer(), existing, "its portal leads elsewhere now");
		}
		// In that case no pair is made this scan and the near end stays unpaired.
		if (PAIRS.get(far.end()) != null) {
			// The far end already belongs to another pair
			return;
		}
		
		boolean moving = nearOnShip || far.onShip()
			// A ship-mounted portal moves the link even when neither end is on a ship
			|| IPShipPortals.isShipMounted(portal);
		// The flag comes from the near end; farCandidate matches belts only with belts, so both
		// ends agree.
		boolean belt = isBeltEnd(be.getBlockState(), near.side());
		Pair pair = new Pair(near, far.end(), far.sign(), portal, moving, belt);
		PAIRS.put(near, pair);
		PAIRS.put(far.end(), pair);
		ALL.add(pair);
		seen.add(pair);
		ORPHANS.remove(be);
		// Both ends leave ORPHANS, so the orphan timeout no longer clears their saved drive.
		ORPHANS.remove(far.be());
		if (DEBUG) {
			LOGGER.info("{}pair {} {} {} <-> {} {} {} (sign {}{})", TAG,
				near.dimension().location(), near.pos().toShortString(), near.side(),
				far.end().dimension().location(), far.end().pos().toShortString(), far.end().side(),
				far.sign(), moving ? ", moving" : "");
		}
	}
	
	/**
	 * The shaft or belt end on the far side of a portal facing the given side of {@code pos}, with the
	 * sign relating the turning of the two ends.
	 */
	@Nullable
	private static FarEnd link(Portal portal, ServerLevel level, BlockPos pos, Direction side,
							   @Nullable IPPortalFrame frame) {
		// The face of pos on side, in ship coordinates when frame is set, and the portal opening
		// it looks through; no opening or a non-server far level gives null.
		IPPortalFaces.Face face = IPPortalFaces.face(frame, pos, side);
		IPPortalFaces.Opening opening = IPPortalFaces.opening(portal, frame, face);
		if (opening == null || !(opening.farLevel() instanceof ServerLevel farLevel)) {
			return null;
		}
		BlockState nearState = level.getBlockState(pos);
		boolean belt = isBeltEnd(nearState, side);
		// The positive direction of the near side's axis, turned into world space by the ship
		// frame if any and then by the portal without its scale, is the near axis as seen on the
		// far side.
		Vec3 localAxis = Vec3.atLowerCornerOf(Direction.get(Direction.AxisDirection.POSITIVE, side.getAxis()).getNormal());
		Vec3 axisThere = portal.transformLocalVecNonScale(
			frame == null ? localAxis : frame.toWorldDirection(localAxis));
		// Each far cell offered through the opening is judged by farCandidate; the near state goes
		// along only for a belt end, which switches it to belt matching.
		return IPPortalFaces.far(opening,
			(farFrame, candidate, out, gap, plane) ->
				farCandidate(farLevel, axisThere, farFrame, candidate, out, belt ? nearState : null, side));
	}
	
	/**
	 * The axis a shaft placed at {@code pos} should take so that it runs through an adjacent portal to a
	 * shaft there. An axis already given is kept unless it conflicts, and no axis is chosen when a neighbor
	 * already has a shaft facing this cell.
	 */
	public static Direction.@Nullable Axis preferredAxis(Direction.@Nullable Axis original, Level level, BlockPos pos) {
		// The axis of a portal-facing side with a shaft across; two such sides on different axes
		// make the answer null.
		Direction.Axis across = null;
		for (Direction side : Direction.values()) {
			if ((IPPortalFaces.facesPortalBlock(level.getBlockState(pos.relative(side)), side)
				|| facesStackPlane(level, pos, side))
				&& shaftAcross(level, pos, side)) {
				if (across != null && across != side.getAxis()) {
					return null;
				}
				across = side.getAxis();
			}
		}
		// No shaft across, or the placement already has that axis: the given axis stands, so
		// original X with across X returns X.
		if (across == null || original == across) {
			return original;
		}
		// A given axis that disagrees with across is refused with null rather than overridden.
		if (original != null) {
			return null;
		}
		// An axis is not chosen for an axis-free placement when any neighbor already has a shaft
		// facing this cell.
		for (Direction side : Direction.values()) {
			BlockPos next = pos.relative(side);
			if (hasShaft(level, next, level.getBlockState(next), side.getOpposite())) {
				return null;
			}
		}
		return across;
	}
	
	static boolean shaftAcross(Level level, BlockPos pos, Direction side) {
		// When IPPortalFaces.SABLE is false, no ship frame is looked up and the position is taken
		// as a world cell.
		IPPortalFrame frame = IPPortalFaces.SABLE ? IPPortalShipFrames.frameAt(level, pos) : null;
		IPPortalFaces.Face face = IPPortalFaces.face(frame, pos, side);
		// Every live teleportable portal touching the face's search box is tried; any one with a
		// far shaft piece facing back is enough.
		for (Portal portal : IPPortalLookup.touching(level, face.search(), p -> p.isTeleportable() && !p.isRemoved())) {
			IPPortalFaces.Opening opening = IPPortalFaces.opening(portal, frame, face);
			if (opening == null) {
				continue;
			}
			Level farLevel = opening.farLevel();
			Boolean found = IPPortalFaces.far(opening,
				(farFrame, candidate, out, gap, plane) ->
					IPPortalPieceKind.at(farLevel, candidate, out.getOpposite()) == IPCreatePortalEnds.SHAFT
						? Boolean.TRUE : null);
			if (found != null) {
				return true;
			}
		}
		return false;
	}
	
	/** A far candidate pairs when it is a belt end matching a near belt end, or a free shaft end matching a
	near shaft end. */
	@Nullable
	private static FarEnd farCandidate(ServerLevel farLevel, Vec3 axisThere, @Nullable IPPortalFrame frame,
									   BlockPos candidate, Direction out, @Nullable BlockState nearBelt, Direction nearSide) {
		// Unloaded or non-kinetic far cells give no end.
		if (!farLevel.isLoaded(candidate) || !(farLevel.getBlockEntity(candidate) instanceof KineticBlockEntity be)) {
			return null;
		}
		// The far end is recorded on the side opposite to out, the same side shaftAcross checks
		// for a shaft piece.
		Direction farSide = out.getOpposite();
		// A near belt end pairs only with a far belt end, and the sign then comes from the belts'
		// movement directions.
		if (nearBelt != null) {
			return isBeltEnd(be.getBlockState(), farSide)
				? new FarEnd(farLevel, new End(farLevel.dimension(), candidate.immutable(), farSide),
					be, beltSign(nearBelt, nearSide, be.getBlockState(), farSide), frame != null)
				: null;
		}
		// A far shaft must be free in its own level and not a belt end, mirroring the near test in
		// scanCell.
		if (!hasShaft(farLevel, candidate, be.getBlockState(), farSide)
			|| isJoinedInLevel(farLevel, candidate, farSide)
			|| isBeltEnd(be.getBlockState(), farSide)) {
			return null;
		}
		Vec3 localAxis = Vec3.atLowerCornerOf(Direction.get(Direction.AxisDirection.POSITIVE, out.getAxis()).getNormal());
		Vec3 farAxis = frame == null ? localAxis : frame.toWorldDirection(localAxis);
		// Sign +1 when the carried near axis and the far positive axis point within 90 degrees: a
		// near axis carried to Z+ against a far Z+ axis gives dot 1 and sign +1, against Z- it
		// gives -1.
		float sign = axisThere.dot(farAxis) >= 0 ? 1 : -1;
		return new FarEnd(farLevel, new End(farLevel.dimension(), candidate.immutable(), farSide), be, sign, frame != null);
	}
	
	// === geometry ===
	
	/**
	 * The bounds of a world-space box expressed in the frame's own coordinates, taken over all eight corners.
	 */
	static AABB toLocalBounds(IPPortalFrame frame, AABB world) {
		// Starting from the infinities, so the first corner sets every bound.
		double minX = Double.POSITIVE_INFINITY, minY = minX, minZ = minX;
		double maxX = Double.NEGATIVE_INFINITY, maxY = maxX, maxZ = maxX;
		// Bits 0, 1 and 2 of i pick max x, y and z; i = 5, binary 101, is the corner (maxX, minY,
		// maxZ).
		for (int i = 0; i < 8; i++) {
			Vec3 corner = frame.toLocal(new Vec3(
				(i & 1) == 0 ? world.minX : world.maxX,
				(i & 2) == 0 ? world.minY : world.maxY,
				(i & 4) == 0 ? world.minZ : world.maxZ));
			minX = Math.min(minX, corner.x);
			minY = Math.min(minY, corner.y);
			minZ = Math.min(minZ, corner.z);
			maxX = Math.max(maxX, corner.x);
			maxY = Math.max(maxY, corner.y);
			maxZ = Math.max(maxZ, corner.z);
		}
		return new AABB(minX, minY, minZ, maxX, maxY, maxZ);
	}
	
	static boolean isBeltEnd(BlockState state, Direction side) {
		// Sloped belts never pair; only a horizontal belt end on the given side does.
		return IPCreatePortalEnds.isBeltEndFacing(state, side)
			&& state.getValue(BeltBlock.SLOPE) == BeltSlope.HORIZONTAL;
	}
	
	/**
	 * The sign relating two belt ends: +1 when positive movement enters one end exactly when it leaves the
	 * other, -1 otherwise.
	 */
	private static float beltSign(BlockState a, Direction aSide, BlockState b, Direction bSide) {
		// Example: both belts on the X axis move west for positive speed; with aSide WEST and
		// bSide EAST both tests are true and the sign is +1, while bSide WEST gives -1.
		boolean aInForPositive = positiveMovement(a) == aSide;
		boolean bOutForPositive = positiveMovement(b) == bSide.getOpposite();
		return aInForPositive == bOutForPositive ? 1 : -1;
	}
	
	/** The direction a horizontal belt moves in for a positive speed. */
	private static Direction positiveMovement(BlockState belt) {
		// X-axis belts move toward negative X and Z-axis belts toward positive Z for positive
		// speed, whichever way the belt faces.
		Direction.Axis axis = belt.getValue(BlockStateProperties.HORIZONTAL_FACING).getAxis();
		return Direction.fromAxisAndDirection(axis,
			axis == Direction.Axis.X ? Direction.AxisDirection.NEGATIVE : Direction.AxisDirection.POSITIVE);
	}
	
	private static boolean hasShaft(Level level, BlockPos pos, BlockState state, Direction side) {
		// Only blocks implementing Create's IRotate can have a shaft toward a side.
		return state.getBlock() instanceof IRotate rotate && rotate.hasShaftTowards(level, pos, state, side);
	}
	
	private static boolean isJoinedInLevel(Level level, BlockPos pos, Direction side) {
		// An unloaded neighbor counts as not joined.
		BlockPos next = pos.relative(side);
		return level.isLoaded(next) && hasShaft(level, next, level.getBlockState(next), side.getOpposite());
	}
	
	private static boolean inPair(KineticBlockEntity be) {
		ResourceKey<Level> dimension = be.getLevel().dimension();
		// End keys carry a side, so all six sides of the shaft are checked.
		for (Direction side : Direction.values()) {
			if (PAIRS.containsKey(new End(dimension, be.getBlockPos(), side))) {
				return true;
			}
		}
		return false;
	}
	
	// === transmission: carry motion ===
	
	private static void update(MinecraftServer server) {
		// Which pair drives each driven shaft, across what is loaded
		Map<KineticBlockEntity, Pair> drivenBy = new IdentityHashMap<>();
		for (Pair pair : ALL) {
			if (pair.driver != null) {
				KineticBlockEntity driven = loadedEnd(server, pair.other(pair.driver));
				if (driven != null) {
					drivenBy.put(driven, pair);
				}
			}
		}
		
		// Capacity and load summed per end across pairs, since one shaft can end several pairs on
		// different sides.
		Map<KineticBlockEntity, float[]> shares = new IdentityHashMap<>();
		for (Pair pair : new ArrayList<>(ALL)) {
			boolean aLoaded = isLoaded(server, pair.a);
			boolean bLoaded = isLoaded(server, pair.b);
			KineticBlockEntity ka = aLoaded ? loadedEnd(server, pair.a) : null;
			KineticBlockEntity kb = bLoaded ? loadedEnd(server, pair.b) : null;
			// A loaded end with no matching shaft or belt means the block changed; an unloaded end
			// is only unknown and keeps the pair.
			if ((aLoaded && ka == null) || (bLoaded && kb == null)) {
				dissolve(server, pair, "a shaft is gone");
				continue;
			}
			// Only a removal whose reason destroys the portal ends the pair; an unloaded portal
			// entity keeps it.
			if (pair.portal.isRemoved() && pair.portal.getRemovalReason() != null
				&& pair.portal.getRemovalReason().shouldDestroy()) {
				dissolve(server, pair, "its portal was removed");
				continue;
			}
			// Drive changes need both ends present; with one end unloaded the pair holds its
			// state.
			if (aLoaded && bLoaded) {
				if (pair.moving && !stillLinked(server, pair)) {
					// A moving pair whose portal no longer joins its two ends
					dissolve(server, pair, "the shafts no longer line up");
					continue;
				}
				// tryStart may set driver so step runs this same tick; step may clear it again, so
				// the next test repeats the check.
				if (pair.driver == null) {
					tryStart(server, pair, ka, kb, drivenBy);
				}
				if (pair.driver != null) {
					step(server, pair, ka, kb, drivenBy);
				}
				if (pair.driver != null) {
					shareStress(pair, ka, kb);
				}
			}
			// An end whose partner is unloaded keeps the share last computed
			if (pair.driver != null) {
				if (ka != null) {
					addShare(shares, ka, pair.capacityA, pair.loadA);
				}
				if (kb != null) {
					addShare(shares, kb, pair.capacityB, pair.loadB);
				}
			}
		}
		
		// Writes each end's summed share; setShare skips values that have not moved.
		for (Map.Entry<KineticBlockEntity, float[]> entry : shares.entrySet()) {
			setShare(entry.getKey(), entry.getValue()[0], entry.getValue()[1]);
		}
		// Ends that had a share last tick but none now
		for (KineticBlockEntity be : shared) {
			if (!shares.containsKey(be) && !be.isRemoved()) {
				setShare(be, 0, 0);
			}
		}
		if (shares.isEmpty()) {
			shared = Set.of();
		} else {
			// The set kept for the next tick is a copy of this tick's keys.
			shared = Collections.newSetFromMap(new IdentityHashMap<>(shares.size()));
			shared.addAll(shares.keySet());
		}
	}
	
	private static void addShare(Map<KineticBlockEntity, float[]> shares,
								 KineticBlockEntity be, float capacity, float load) {
		// Slot 0 holds capacity and slot 1 holds load.
		float[] share = shares.computeIfAbsent(be, k -> new float[2]);
		share[0] += capacity;
		share[1] += load;
	}
	
	private static boolean stillLinked(MinecraftServer server, Pair pair) {
		// A missing level fails the check.
		ServerLevel level = server.getLevel(pair.portalEnd.dimension());
		if (level == null) {
			return false;
		}
		IPPortalFrame frame = IPPortalFaces.SABLE
			? IPPortalShipFrames.frameAt(level, pair.portalEnd.pos()) : null;
		FarEnd far = link(pair.portal, level, pair.portalEnd.pos(), pair.portalEnd.side(), frame);
		// The far end must still be this pair's other end, matching dimension, position and side
		// exactly.
		if (far == null || !far.end().equals(pair.other(pair.portalEnd))) {
			return false;
		}
		pair.sign = far.sign(); // Either side may have turned since the last check
		return true;
	}
	
	private static void tryStart(MinecraftServer server, Pair pair,
								 KineticBlockEntity ka, KineticBlockEntity kb, Map<KineticBlockEntity, Pair> drivenBy) {
		// Resume a drive saved on the driven end's side
		if (savedDriven(kb, pair.b.side())) {
			adopt(pair, pair.a, ka, kb);
			drivenBy.put(kb, pair);
			return;
		}
		if (savedDriven(ka, pair.a.side())) {
			adopt(pair, pair.b, kb, ka);
			drivenBy.put(ka, pair);
			return;
		}
		if (tick < pair.idleUntil) {
			return;
		}
		
		// Speeds are taken at the pair's faces, each scaled by that face's axis modifier.
		float sa = faceSpeed(ka, pair.a.side());
		float sb = faceSpeed(kb, pair.b.side());
		if (sa == 0 && sb == 0) {
			return;
		}
		boolean both = sa != 0 && sb != 0;
		if (both && pair.belt) {
			// Belts turning on both sides are left alone
			return;
		}
		// The only turning side drives; when both turn, the faster one
		End driver = sb == 0 ? pair.a : sa == 0 ? pair.b
			: (Math.abs(sa) >= Math.abs(sb) ? pair.a : pair.b);
		
		KineticBlockEntity driving = driver.equals(pair.a) ? ka : kb;
		KineticBlockEntity driven = driver.equals(pair.a) ? kb : ka;
		// The driven shaft must not be driven already, the driving network must not feed back from
		// this pair, and two ends of one network in one level never start a drive.
		if (!canBeDriven(driven, drivenBy) || feedsBack(driving, pair, drivenBy)
			|| (driving.getLevel() == driven.getLevel() && driving.network != null
			&& Objects.equals(driving.network, driven.network))) {
			// Already driven, a loop, or one network on both sides: try again next tick
			return;
		}
		// The driven side's own motion comes through a portal, or from the driving side itself
		if (both && (portalFed(driven, drivenBy) || dependsOn(server, driving, driven, pair, drivenBy))) {
			return;
		}
		// a's face speed is mapped through sign before comparing; with sign +1, sa 30 and sb -60
		// the signs are 1 and -1, so the driven end a is destroyed with drops.
		if (both && Math.signum(pair.sign * sa) != Math.signum(sb)) {
			// Both sides turn against each other: break the driven shaft
			LOGGER.info("{}{} {} and {} {} turn against each other through a portal: breaking {}", TAG,
				pair.a.dimension().location(), pair.a.pos().toShortString(),
				pair.b.dimension().location(), pair.b.pos().toShortString(),
				driven.getBlockPos().toShortString());
			driven.getLevel().destroyBlock(driven.getBlockPos(), true);
			return;
		}
		
		// Only the driver is set here; step, later this tick, makes the driven shaft follow.
		pair.driver = driver;
		LOGGER.info("{}{} {} drives {} {} through a portal at {} RPM{}", TAG,
			driver.dimension().location(), driver.pos().toShortString(),
			pair.other(driver).dimension().location(), pair.other(driver).pos().toShortString(),
			faceSpeed(driving, driver.side()),
			both ? " (overpowering its own " + faceSpeed(driven, pair.other(driver).side()) + " RPM)" : "");
	}
	
	/**
	 * Used for drives saved on the ends; the driven shaft already carries its portal speed, so
	 * step only corrects it rather than starting it.
	 */
	private static void adopt(Pair pair, End driver, KineticBlockEntity driving, KineticBlockEntity driven) {
		pair.driver = driver;
		// Restore the stress shares saved with the two ends
		KineticBlockEntity ka = driver.equals(pair.a) ? driving : driven;
		KineticBlockEntity kb = driver.equals(pair.a) ? driven : driving;
		pair.capacityA = ((IPPortalShaftEnd) ka).ip$getPortalCapacity();
		pair.loadA = ((IPPortalShaftEnd) ka).ip$getPortalLoad();
		pair.capacityB = ((IPPortalShaftEnd) kb).ip$getPortalCapacity();
		pair.loadB = ((IPPortalShaftEnd) kb).ip$getPortalLoad();
	}
	
	// === step ===
	
	private static void step(MinecraftServer server, Pair pair,
							 KineticBlockEntity ka, KineticBlockEntity kb, Map<KineticBlockEntity, Pair> drivenBy) {
		// driver is non-null here, since update calls step only after checking it.
		boolean fromA = pair.driver.equals(pair.a);
		KineticBlockEntity driving = fromA ? ka : kb;
		KineticBlockEntity driven = fromA ? kb : ka;
		Direction drivingSide = pair.driver.side();
		Direction drivenSide = pair.other(pair.driver).side();
		IPPortalShaftEnd end = (IPPortalShaftEnd) driven;
		
		// The driving face speed is read each tick, so a change upstream reaches the driven shaft
		// within a tick.
		float speed = faceSpeed(driving, drivingSide);
		if (speed == 0) {
			release(pair, driven, "the driving shaft stopped");
			drivenBy.remove(driven);
			return;
		}
		// The loop tests of tryStart, rerun every tick since networks can merge after a drive
		// starts; a loop found here waits LOOP_COOLDOWN_TICKS before a new start.
		if (feedsBack(driving, pair, drivenBy)
			|| (driving.getLevel() == driven.getLevel() && driving.network != null
			&& Objects.equals(driving.network, driven.network))) {
			// The driving side takes its motion from the driven side: a loop through the portal
			release(pair, driven, "it was driving itself (a loop through the portal)");
			drivenBy.remove(driven);
			pair.idleUntil = tick + LOOP_COOLDOWN_TICKS;
			return;
		}
		// A portal speed kept while the end no longer reports being portal-driven means its own
		// network replaced the drive, so only the state is forgotten and the shaft is not stopped.
		if (end.ip$getPortalSpeed() != 0 && !end.ip$isPortalDriven()) {
			// The driven shaft's own network has taken it over: let it go
			LOGGER.info("{}{} {} no longer drives {} {}: its own side took it over", TAG,
				pair.driver.dimension().location(), pair.driver.pos().toShortString(),
				driven.getLevel().dimension().location(), driven.getBlockPos().toShortString());
			forget(driven);
			pair.driver = null;
			pair.upstream = Set.of();
			pair.clearShares();
			drivenBy.remove(driven);
			return;
		}
		
		// Refreshed every step, so the set reflects the pairs driving upstream this tick.
		pair.upstream = upstream(driving, pair, drivenBy);
		// Example: sign -1 and driving face speed 32 give target -32 on the driven face.
		float target = pair.sign * speed;
		if (end.ip$getPortalSpeed() == 0) {
			// A failed start clears driver and idles the pair; startDriving has already forgotten
			// the driven shaft's portal state.
			if (!startDriving(driven, drivenSide, target)) {
				// The driven shaft cannot take motion from that side: rest for a while
				pair.driver = null;
				pair.idleUntil = tick + LOOP_COOLDOWN_TICKS;
				return;
			}
			drivenBy.put(driven, pair);
		} else if (end.ip$getPortalSpeed() != target) {
			changeDriving(driven, drivenSide, target);
		}
	}
	
	/**
	 * Books on each end the capacity and stress of the other side's network, excluding what that side was
	 * itself given through the portal.
	 */
	private static void shareStress(Pair pair, KineticBlockEntity ka, KineticBlockEntity kb) {
		IPPortalShaftEnd ea = (IPPortalShaftEnd) ka;
		IPPortalShaftEnd eb = (IPPortalShaftEnd) kb;
		// Own values subtract what the end was booked from the portal, floored at 0: network
		// capacity 256 with 128 booked from b gives a own capacity 128.
		float ownCapacityA = Math.max(0, ea.ip$getNetworkCapacity() - pair.capacityA);
		float ownStressA = Math.max(0, ea.ip$getNetworkStress() - pair.loadA);
		float ownCapacityB = Math.max(0, eb.ip$getNetworkCapacity() - pair.capacityB);
		float ownStressB = Math.max(0, eb.ip$getNetworkStress() - pair.loadB);
		if (DEBUG && (changed(pair.capacityA, ownCapacityB) || changed(pair.loadA, ownStressB)
			|| changed(pair.capacityB, ownCapacityA) || changed(pair.loadB, ownStressA))) {
			LOGGER.info("{}{} {}: own {} SU / {} SU; {} {}: own {} SU / {} SU", TAG,
				pair.a.dimension().location(), pair.a.pos().toShortString(), ownCapacityA, ownStressA,
				pair.b.dimension().location(), pair.b.pos().toShortString(), ownCapacityB, ownStressB);
		}
		// Each end is booked the other side's own capacity and stress
		pair.capacityA = ownCapacityB;
		pair.loadA = ownStressB;
		pair.capacityB = ownCapacityA;
		pair.loadB = ownStressA;
	}
	
	private static void setShare(KineticBlockEntity be, float capacity, float load) {
		IPPortalShaftEnd end = (IPPortalShaftEnd) be;
		// Values within the tolerance of changed skip the network update.
		if (!changed(end.ip$getPortalCapacity(), capacity) && !changed(end.ip$getPortalLoad(), load)) {
			return;
		}
		end.ip$setPortalCapacity(capacity);
		end.ip$setPortalLoad(load);
		
		if (be.hasNetwork()) {
			KineticNetwork network = be.getOrCreateNetwork();
			// Only a nonzero capacity on a network member adds the end to the network's sources
			// map.
			if (capacity != 0 && network.members.containsKey(be)) {
				// Register the end as a source so the network counts its capacity
				network.sources.putIfAbsent(be, 0f);
			}
			// Network totals are recomputed after each change.
			network.updateNetwork();
		}
		be.setChanged();
	}
	
	/** Stops one pair handing its motion across. `driven` is {@code null} when that shaft is out of reach;
	the pair's drive state is cleared either way. */
	private static void release(Pair pair, @Nullable KineticBlockEntity driven, String why) {
		// A pair without a driver is left untouched, so repeated calls are harmless.
		if (pair.driver == null) {
			return;
		}
		// Taken before driver is cleared, for the log line.
		End drivenEnd = pair.other(pair.driver);
		if (driven != null) {
			stopDriving(driven);
		}
		LOGGER.info("{}{} {} no longer drives {} {}: {}", TAG,
			pair.driver.dimension().location(), pair.driver.pos().toShortString(),
			drivenEnd.dimension().location(), drivenEnd.pos().toShortString(), why);
		pair.driver = null;
		pair.upstream = Set.of();
		pair.clearShares();
	}
	
	/** Forgets a pair, releasing its drive first. */
	private static void dissolve(MinecraftServer server, Pair pair, String why) {
		if (pair.driver != null) {
			// The driven end may be unloaded; release then skips stopping it but still clears the
			// pair.
			release(pair, loadedEnd(server, pair.other(pair.driver)), why);
		}
		// Two-argument remove leaves a key alone if it maps to a different pair.
		PAIRS.remove(pair.a, pair);
		PAIRS.remove(pair.b, pair);
		ALL.remove(pair);
		if (DEBUG) {
			LOGGER.info("{}pair {} {} <-> {} {} dropped: {}", TAG,
				pair.a.dimension().location(), pair.a.pos().toShortString(),
				pair.b.dimension().location(), pair.b.pos().toShortString(), why);
		}
	}
	
	private static long networkId(BlockPos pos, Direction side) {
		// Multiplies the packed position by 31, adds the side's ordinal, and xors the sum with a
		// fixed constant, since + binds tighter than ^.
		return pos.asLong() * 31L + side.ordinal() ^ 0x69705F7368616674L; // "ip_shaft"
	}
	
	/** Makes a driven shaft a source of its own network, turning at the speed handed across the portal. */
	private static boolean startDriving(KineticBlockEntity be, Direction side, float faceSpeed) {
		IPPortalShaftEnd end = (IPPortalShaftEnd) be;
		// Kept so onSpeedChanged can report the change.
		float previous = be.getSpeed();
		// A shaft already turning is detached from its network first.
		if (be.getTheoreticalSpeed() != 0) {
			be.detachKinetics();
		}
		end.ip$setPortalSide(side);
		end.ip$setPortalSpeed(faceSpeed);
		// The source becomes the neighbor on the portal side, as if that cell were turning the
		// shaft.
		be.source = be.getBlockPos().relative(side).immutable();
		// Converts between shaft speed and face speed; 0 means the face does not turn with the
		// shaft.
		float modifier = IPRotationPropagatorInvoker.ip$getAxisModifier(be, side);
		if (modifier == 0) {
			// The shaft does not turn from this side: undo
			be.source = null;
			forget(be);
			return false;
		}
		// Dividing by the modifier makes faceSpeed the face's speed: with modifier -1 and face
		// speed -32 the shaft turns at 32, and faceSpeed reads back -32.
		be.setSpeed(faceSpeed / modifier);
		// An id derived from position and side gives the driven shaft its own network, apart from
		// its former one.
		be.setNetwork(networkId(be.getBlockPos(), side));
		be.attachKinetics();
		be.onSpeedChanged(previous);
		be.sendData();
		return true;
	}
	
	/** The driving speed changed: re-attach the driven shaft at the new speed. */
	private static void changeDriving(KineticBlockEntity be, Direction side, float faceSpeed) {
		IPPortalShaftEnd end = (IPPortalShaftEnd) be;
		float previous = be.getSpeed();
		// A zero modifier sets the shaft speed to 0 rather than dividing.
		end.ip$setPortalSpeed(faceSpeed);
		float modifier = IPRotationPropagatorInvoker.ip$getAxisModifier(be, side);
		be.detachKinetics();
		be.setSpeed(modifier == 0 ? 0 : faceSpeed / modifier);
		be.attachKinetics();
		be.onSpeedChanged(previous);
		be.sendData();
	}
	
	/** Stops a portal-driven shaft and clears its portal state. */
	private static void stopDriving(KineticBlockEntity be) {
		IPPortalShaftEnd end = (IPPortalShaftEnd) be;
		// Only a portal-driven shaft is detached and loses its source; forget clears the portal
		// state in every case.
		if (end.ip$isPortalDriven()) {
			if (be.getTheoreticalSpeed() != 0) {
				be.detachKinetics();
			}
			be.removeSource();
			be.sendData();
		}
		forget(be);
	}
	
	/** Clears a shaft's portal speed and side. */
	private static void forget(KineticBlockEntity be) {
		IPPortalShaftEnd end = (IPPortalShaftEnd) be;
		// Zero portal speed and no side mark the shaft as undriven; setChanged has that saved.
		end.ip$setPortalSpeed(0);
		end.ip$setPortalSide(null);
		be.setChanged();
	}
	
	// === loop detection ===
	
	/** Whether the driving shaft's network takes its motion from this pair, directly or further upstream. */
	private static boolean feedsBack(KineticBlockEntity driving, Pair pair,
									 Map<KineticBlockEntity, Pair> drivenBy) {
		// A shaft without a network has no sources, so it cannot feed back.
		if (!driving.hasNetwork()) {
			return false;
		}
		for (KineticBlockEntity source : driving.getOrCreateNetwork().sources.keySet()) {
			Pair through = drivenBy.get(source);
			// Example: pair P drives shaft S and the driving network's sources include S, so P
			// would drive itself; a source driven by a pair whose upstream holds P is a longer
			// loop.
			if (through != null && (through == pair || through.upstream.contains(pair))) {
				return true;
			}
		}
		return false;
	}
	
	/** Whether the shaft's network has a source driven through a portal. */
	private static boolean portalFed(KineticBlockEntity be, Map<KineticBlockEntity, Pair> drivenBy) {
		if (!be.hasNetwork()) {
			return false;
		}
		for (KineticBlockEntity source : be.getOrCreateNetwork().sources.keySet()) {
			// Any source in drivenBy means part of the network's motion comes through a portal.
			if (drivenBy.containsKey(source)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Whether another pair upstream of the driving side is driven from the driven shaft's network.
	 */
	private static boolean dependsOn(MinecraftServer server, KineticBlockEntity driving,
									 KineticBlockEntity driven, Pair pair, Map<KineticBlockEntity, Pair> drivenBy) {
		if (driven.network == null) {
			return false;
		}
		// The pair itself and pairs without a driver are skipped; a driving end on the driven
		// shaft's network would close a loop.
		for (Pair through : upstream(driving, pair, drivenBy)) {
			if (through == pair || through.driver == null) {
				continue;
			}
			KineticBlockEntity via = loadedEnd(server, through.driver);
			if (via != null && via.getLevel() == driven.getLevel()
				&& Objects.equals(via.network, driven.network)) {
				return true;
			}
		}
		return false;
	}
	
	private static Set<Pair> upstream(KineticBlockEntity driving, Pair pair,
									  Map<KineticBlockEntity, Pair> drivenBy) {
		// Always holds the pair itself, plus the upstream sets of pairs driving the driving
		// network's sources.
		Set<Pair> upstream = Collections.newSetFromMap(new IdentityHashMap<>());
		upstream.add(pair);
		if (driving.hasNetwork()) {
			for (KineticBlockEntity source : driving.getOrCreateNetwork().sources.keySet()) {
				Pair through = drivenBy.get(source);
				if (through != null) {
					upstream.addAll(through.upstream);
				}
			}
		}
		return upstream;
	}
	
	/** The speed a shaft turns at one face: its speed scaled by that face's axis modifier. */
	public static float faceSpeed(KineticBlockEntity be, Direction side) {
		float speed = be.getTheoreticalSpeed();
		// Zero skips the modifier lookup; theoretical speed 32 with modifier -1 gives -32.
		return speed == 0 ? 0 : speed * IPRotationPropagatorInvoker.ip$getAxisModifier(be, side);
	}
	
	private static boolean savedDriven(KineticBlockEntity be, Direction side) {
		IPPortalShaftEnd end = (IPPortalShaftEnd) be;
		// The drive must be saved toward exactly this side; one saved toward another side does not
		// count.
		return end.ip$isPortalDriven() && end.ip$getPortalSide() == side;
	}
	
	/** A shaft can be driven only when no pair drives it yet and it has no portal speed. */
	private static boolean canBeDriven(KineticBlockEntity be, Map<KineticBlockEntity, Pair> drivenBy) {
		// The two tests cover drives running this tick and portal state restored from a save.
		return !drivenBy.containsKey(be) && ((IPPortalShaftEnd) be).ip$getPortalSpeed() == 0;
	}
	
	// === loaded helpers ===
	
	private static boolean isLoaded(MinecraftServer server, End end) {
		ServerLevel level = server.getLevel(end.dimension());
		// A missing dimension counts as unloaded.
		return level != null && level.isLoaded(end.pos());
	}
	
	@Nullable
	private static KineticBlockEntity loadedEnd(MinecraftServer server, End end) {
		ServerLevel level = server.getLevel(end.dimension());
		if (level == null || !level.isLoaded(end.pos())) {
			return null;
		}
		BlockEntity be = level.getBlockEntity(end.pos());
		// The block entity must still be kinetic, not removed, and still present a shaft or belt
		// end on the recorded side.
		if (be instanceof KineticBlockEntity kinetic && !kinetic.isRemoved()
			&& (hasShaft(level, end.pos(), kinetic.getBlockState(), end.side())
			|| isBeltEnd(kinetic.getBlockState(), end.side()))) {
			return kinetic;
		}
		return null;
	}
	
	private static boolean changed(float before, float after) {
		// Absolute plus relative tolerance: 100 against 100.005 differs by 0.005, below 0.0001 +
		// 0.0100005, so unchanged; 0 against 0.001 is changed.
		return Math.abs(before - after) > 1e-4f + 1e-4f * Math.max(Math.abs(before), Math.abs(after));
	}
}
