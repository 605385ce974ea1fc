/*
 * Works out where a train carriage that exists in two dimensions at once crosses a portal, and how
 * far to slide a carriage along its own axis as it nears a portal. `of` pairs this dimension's
 * pivot node with the one pivot node found in another dimension. It then finds the portal joining
 * them through `portalAt`, which is cached per carriage in PORTALS, checks the gap, and returns a
 * Crossing whose plane keeps this node's side; LAST holds that result for reuse. `shift` reruns
 * `search` at most every SEARCH_INTERVAL ticks, stores the result per carriage in APPROACHES and
 * reads the gap that `of` recorded in GAPS. Every rejection stores a per-thread reason that
 * `lastFailure` returns.
 */
package velretix.imm_ptl.core.compat.create_integration;

import com.mojang.logging.LogUtils;
import com.simibubi.create.content.trains.entity.Carriage;
import com.simibubi.create.content.trains.entity.Carriage.DimensionalCarriageEntity;
import com.simibubi.create.content.trains.entity.CarriageBogey;
import com.simibubi.create.content.trains.entity.CarriageContraptionEntity;
import com.simibubi.create.content.trains.entity.TravellingPoint;
import com.simibubi.create.content.trains.graph.TrackNodeLocation;
import com.simibubi.create.content.trains.track.TrackBlock;
import com.simibubi.create.content.trains.track.TrackShape;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

import velretix.imm_ptl.core.compat.IPPortalLookup;
import velretix.imm_ptl.core.compat.mixin_create.IPCarriageAccessor;
import velretix.imm_ptl.core.compat.portal_pieces.IPPortalFaces;
import velretix.imm_ptl.core.compat.portal_pieces.IPPortalFrame;
import velretix.imm_ptl.core.portal.Mirror;
import velretix.imm_ptl.core.portal.Portal;

public final class IPCreateCarriageCrossing {
	private static final Logger LOGGER = LogUtils.getLogger();

	/**
	 * Read from the JVM system property ip_aeronautics.stockTrains; when true, of returns null and
	 * shift returns zero for every carriage.
	 */
	public static final boolean STOCK = Boolean.getBoolean("ip_aeronautics.stockTrains");

	/**
	 * Largest allowed distance in blocks between this node and the other node mapped back through
	 * the portal; of compares squared lengths, so 4 becomes 16.
	 */
	private static final double MAX_GAP = 4.0;

	private static final double DEFAULT_GAP = 1.0;

	/**
	 * Half-width in blocks of the smoothstep in shift, so the shift grows over 2 * RAMP = 48
	 * blocks.
	 */
	private static final double RAMP = 24.0;

	/**
	 * Half-size of the search box around the carriage middle, and also the largest plane distance
	 * a candidate may have.
	 */
	private static final double SEARCH = 40.0;

	private static final int SEARCH_INTERVAL = 5;

	/**
	 * Minimum absolute cosine between the carriage axis and a portal normal, about 45 degrees;
	 * more oblique portals are ignored.
	 */
	private static final double MIN_AXIS_DOT = 0.7;

	/**
	 * Result of one search: portal is null when nothing matched, and origin and trackNormal are
	 * then zero; withWheel records whether a wheel was in this dimension, so a change forces a new
	 * search.
	 */
	private record Approach(
		@Nullable Portal portal,
		Vec3 origin,
		Vec3 trackNormal,
		long searchedAt,
		boolean withWheel
	) {}

	/**
	 * Weak keys drop an entry once its carriage entity object is gone; the wrapper synchronizes
	 * every access.
	 */
	private static final Map<DimensionalCarriageEntity, Approach> APPROACHES =
		Collections.synchronizedMap(new WeakHashMap<>());

	/**
	 * Last gap length that of measured per portal UUID; shift falls back to DEFAULT_GAP for
	 * portals of has not seen.
	 */
	private static final Map<UUID, Double> GAPS = new ConcurrentHashMap<>();

	private IPCreateCarriageCrossing() {}

	/**
	 * keepPoint is the portal origin and keepNormal points from the plane toward this dimension's
	 * node; of always builds it with farHalf false.
	 */
	public record Crossing(IPCreateTrainPortal via, Vec3 keepPoint, Vec3 keepNormal,
						   boolean farHalf, ResourceKey<Level> otherKey) {
		public Portal portal() {
			return via.portal();
		}

		/**
		 * True on the side that is cut away: with keepPoint (0,0,0) and keepNormal (1,0,0),
		 * position (-2,0,0) gives -2, which is beyond.
		 */
		public boolean isBeyond(Vec3 position) {
			return position.subtract(keepPoint).dot(keepNormal) < 0.0;
		}

		/**
		 * Signed distance to the keep plane after via maps the point and normal to world space; it
		 * is positive on the kept side.
		 */
		public double worldDepth(Vec3 position) {
			return position.subtract(via.toWorld(keepPoint)).dot(via.toWorldDirection(keepNormal));
		}
	}

	/**
	 * Reused only while node and otherKey match, the portal is not removed and it is still in the
	 * same level.
	 */
	private record CachedPortal(TrackNodeLocation node, ResourceKey<Level> otherKey, Portal portal) {}

	private static final Map<DimensionalCarriageEntity, CachedPortal> PORTALS =
		Collections.synchronizedMap(new WeakHashMap<>());

	private static final Map<DimensionalCarriageEntity, Crossing> LAST =
		Collections.synchronizedMap(new WeakHashMap<>());

	@Nullable
	public static Crossing of(CarriageContraptionEntity entity, DimensionalCarriageEntity dce) {
		// A null pivot means this dimension's copy of the carriage has no portal node.
		if (STOCK || dce.pivot == null) {
			return fail(STOCK ? "stock" : "no portal node in this dimension");
		}
		Carriage carriage = entity.getCarriage();
		if (carriage == null) {
			return fail("no carriage");
		}
		Level level = entity.level();
		ResourceKey<Level> key = IPCreateTrainSides.keyOf(entity);
		TrackNodeLocation otherNode = null;
		ResourceKey<Level> otherKey = null;
		for (Map.Entry<ResourceKey<Level>, DimensionalCarriageEntity> entry :
			((IPCarriageAccessor) carriage).ip_getEntities().entrySet()
		) {
			// Skips the entry for this copy itself, any entry under this entity's own key, and
			// null values.
			if (entry.getValue() == dce || entry.getKey().equals(key) || entry.getValue() == null) {
				continue;
			}
			if (entry.getValue().pivot != null) {
				// A pivot in more than one other dimension is ambiguous and is rejected.
				if (otherNode != null) {
					return fail("portal nodes in three dimensions");
				}
				otherNode = entry.getValue().pivot;
				otherKey = entry.getKey();
			}
		}
		if (otherNode == null) {
			// With no other pivot, the last crossing is still returned while no travelling point
			// lies in this dimension; hasPointIn also counts a point with a null node1, which ends
			// that reuse.
			Crossing last = LAST.get(dce);
			if (last != null && !hasPointIn(carriage, key)) {
				return last;
			}
			LAST.remove(dce);
			return fail("no portal node in another dimension");
		}
		Vec3 node = dce.pivot.getLocation();
		IPCreateTrainPortal via = portalAt(level, dce, dce.pivot, otherKey, otherNode);
		if (via == null) {
			return fail("no IP portal to " + otherKey.location() + " at node " + node);
		}
		// Example: if the other node maps back 2 blocks from this node, the length is 2 and
		// passes, since 4 is at most 16.
		Vec3 gap = via.back(otherNode.getLocation()).subtract(node);
		if (gap.lengthSqr() > MAX_GAP * MAX_GAP) {
			return fail("gap " + gap + " through portal " + via.portal().getId() + " too large");
		}
		Vec3 origin = via.origin();
		Vec3 normal = via.normal();
		// Flips the normal so it points from the plane toward this node, which marks the side that
		// is kept.
		if (node.subtract(origin).dot(normal) < 0.0) {
			normal = normal.scale(-1.0);
		}
		// put returns null only the first time a portal UUID is stored, so the debug line appears
		// once per through-ship portal while the gap is still updated on every call.
		if (GAPS.put(via.portal().getUUID(), gap.length()) == null && via.isThroughShip()) {
			LOGGER.debug(
				"[IPTrainCrossing] carriage {} in {} crosses portal {} through a ship: " +
					"gap {}, plane {} normal {}",
				entity.getId(), level.dimension().location(),
				via.portal().getId(), String.format("%.3f", gap.length()),
				origin, normal);
		}
		Crossing crossing = new Crossing(via, origin, normal, false, otherKey);
		LAST.put(dce, crossing);
		return crossing;
	}

	/**
	 * Gives an offset along the carriage axis toward the portal, or zero whenever anything is
	 * missing, degenerate or far away.
	 */
	public static Vec3 shift(CarriageContraptionEntity entity, DimensionalCarriageEntity dce) {
		if (STOCK) {
			return Vec3.ZERO;
		}
		Carriage carriage = entity.getCarriage();
		Vec3 first = dce.rotationAnchors.getFirst();
		Vec3 second = dce.rotationAnchors.getSecond();
		if (carriage == null || first == null || second == null) {
			return Vec3.ZERO;
		}
		// Anchors closer than 0.001 blocks give no usable direction to normalize.
		if (first.distanceToSqr(second) < 1.0e-6) {
			return Vec3.ZERO;
		}
		Vec3 middle = first.add(second).scale(0.5);
		if (!isFinite(middle)) {
			return Vec3.ZERO;
		}
		Vec3 axis = first.subtract(second).normalize();
		Level level = entity.level();
		long now = level.getGameTime();
		Approach approach = APPROACHES.get(dce);
		ResourceKey<Level> key = IPCreateTrainSides.keyOf(entity);
		boolean withWheel = hasWheelIn(carriage, key);
		// Searches again when nothing is cached, the interval has passed, game time went
		// backwards, the portal was removed, or wheel presence changed.
		if (approach == null || now - approach.searchedAt() >= SEARCH_INTERVAL || now < approach.searchedAt() ||
			(approach.portal() != null && approach.portal().isRemoved()) ||
			approach.withWheel() != withWheel
		) {
			Approach previous = approach;
			approach = search(level, key, carriage, middle, axis, approach, now);
			APPROACHES.put(dce, approach);
			// Logs only when the arrival of wheels forced an early search that found a portal the
			// previous search did not.
			if (previous != null && withWheel && !previous.withWheel() &&
				previous.portal() == null && approach.portal() != null &&
				now - previous.searchedAt() < SEARCH_INTERVAL
			) {
				LOGGER.debug("[IPTrainCrossing] carriage {} in {}: wheels arrived, " +
						"portal {} found {} ticks before the next search",
					entity.getId(), level.dimension().location(),
					approach.portal().getId(),
					SEARCH_INTERVAL - (now - previous.searchedAt()));
			}
		}
		Portal portal = approach.portal();
		if (portal == null) {
			return Vec3.ZERO;
		}
		Vec3 trackNormal = approach.trackNormal();
		// u is the signed distance of the middle from the portal origin along trackNormal,
		// positive on the wheel's side.
		double u = middle.subtract(approach.origin()).dot(trackNormal);
		double gap = GAPS.getOrDefault(portal.getUUID(), DEFAULT_GAP);
		// smoothstep ramp of the shift over RAMP blocks on each side of the portal plane
		double x = Mth.clamp((gap / 2.0 + RAMP - u) / (2.0 * RAMP), 0.0, 1.0);
		// Example with gap 1: u = 24.5 gives x = 0 and no shift; u = 0.5 gives x = 0.5 and amount
		// 0.5; u = -23.5 gives x = 1 and the full gap of 1.
		double amount = gap * x * x * (3.0 - 2.0 * x);
		if (amount < 1.0e-7) {
			return Vec3.ZERO;
		}
		// The axis sign is chosen so the offset points against trackNormal, away from the wheel
		// side.
		return (axis.dot(trackNormal) > 0.0 ? axis.scale(-1.0) : axis).scale(amount);
	}

	/**
	 * Collects the candidates in a box around the middle (mapped to world space through any frame)
	 * and keeps the one whose plane is nearest.
	 */
	private static Approach search(Level level, ResourceKey<Level> key, Carriage carriage,
								   Vec3 middle, Vec3 axis, @Nullable Approach previous, long now) {
		Vec3 wheel = wheelIn(carriage, key);
		IPPortalFrame frame = IPCreateTrainPortal.frameAt(level, middle);
		Vec3 worldMiddle = frame == null ? middle : frame.toWorld(middle);
		List<Portal> candidates = IPPortalLookup.touching(level,
			new AABB(worldMiddle, worldMiddle).inflate(SEARCH),
			p -> !(p instanceof Mirror)
				&& p.getTeleportable()
				&& IPCreatePortalTracks.trainsCross(p, frame == null ? 1.0 : frame.scale())
				&& IPPortalFaces.onOwnSide(p, frame)
		);
		Portal best = null;
		Vec3 bestOrigin = null;
		Vec3 bestNormal = null;
		double bestDistance = Double.MAX_VALUE;
		for (Portal candidate : candidates) {
			IPCreateTrainPortal via = IPCreateTrainPortal.of(candidate, frame);
			if (via == null) {
				continue;
			}
			Vec3 normal = via.normal();
			double along = axis.dot(normal);
			if (Math.abs(along) < MIN_AXIS_DOT) {
				continue;
			}
			double distance = via.distanceToPlane(middle);
			if (Math.abs(distance) > SEARCH) {
				continue;
			}
			// Moves the middle along the axis to the plane: distance 3 with along 0.8 moves it
			// 3.75 blocks.
			Vec3 hit = middle.subtract(axis.scale(distance / along));
			// The crossing point must be within 1 block of the portal opening.
			if (via.distanceToOpening(hit) > 1.0) {
				continue;
			}
			Vec3 trackNormal;
			// A wheel in this dimension orients the normal toward its side, and a wheel exactly on
			// the plane is skipped; without a wheel, only the previous portal keeps its earlier
			// orientation.
			if (wheel != null) {
				double side = via.distanceToPlane(wheel);
				if (side == 0.0) {
					continue;
				}
				trackNormal = side > 0.0 ? normal : normal.scale(-1.0);
			} else if (previous != null && previous.portal() == candidate) {
				trackNormal = previous.trackNormal();
			} else {
				continue;
			}
			// Requires a portal-shaped track block at the crossing point.
			if (!hasPortalTrack(level, hit, trackNormal)) {
				continue;
			}
			if (Math.abs(distance) < bestDistance) {
				best = candidate;
				bestOrigin = via.origin();
				bestNormal = trackNormal;
				bestDistance = Math.abs(distance);
			}
		}
		// searchedAt is always now, so an empty result also waits a full interval before the next
		// search.
		return new Approach(best,
			bestOrigin != null ? bestOrigin : Vec3.ZERO,
			bestNormal != null ? bestNormal : Vec3.ZERO,
			now, wheel != null);
	}

	/**
	 * Probes the block 0.75 blocks along trackNormal from the hit, plus the two blocks below it.
	 */
	private static boolean hasPortalTrack(Level level, Vec3 hit, Vec3 trackNormal) {
		BlockPos base = BlockPos.containing(hit.add(trackNormal.scale(0.75)));
		for (int dy = -2; dy <= 0; dy++) {
			BlockState state = level.getBlockState(base.offset(0, dy, 0));
			if (state.getBlock() instanceof TrackBlock &&
				state.getValue(TrackBlock.SHAPE).isPortal()
			) {
				return true;
			}
		}
		return false;
	}

	@Nullable
	private static Vec3 wheelIn(Carriage carriage, ResourceKey<Level> dimension) {
		for (CarriageBogey bogey : carriage.bogeys) {
			if (bogey == null) {
				continue;
			}
			for (TravellingPoint point : new TravellingPoint[]{bogey.leading(), bogey.trailing()}) {
				if (point.node1 == null || point.edge == null) {
					continue;
				}
				if (dimension.equals(IPCreateTrainSides.pointKey(carriage, point))) {
					return point.getPosition(carriage.train.graph);
				}
			}
		}
		return null;
	}

	private static boolean hasWheelIn(Carriage carriage, ResourceKey<Level> dimension) {
		for (CarriageBogey bogey : carriage.bogeys) {
			if (bogey == null) {
				continue;
			}
			for (TravellingPoint point : new TravellingPoint[]{bogey.leading(), bogey.trailing()}) {
				if (point.node1 == null || point.edge == null) {
					continue;
				}
				if (dimension.equals(IPCreateTrainSides.pointKey(carriage, point))) {
					return true;
				}
			}
		}
		return false;
	}

	public static boolean isFinite(Vec3 v) {
		return Double.isFinite(v.x) && Double.isFinite(v.y) && Double.isFinite(v.z);
	}

	/**
	 * Unlike hasWheelIn, also returns true for any point with a null node1.
	 */
	public static boolean hasPointIn(Carriage carriage, ResourceKey<Level> dimension) {
		for (CarriageBogey bogey : carriage.bogeys) {
			if (bogey == null) {
				continue;
			}
			for (TravellingPoint point : new TravellingPoint[]{bogey.leading(), bogey.trailing()}) {
				if (point.node1 == null || dimension.equals(IPCreateTrainSides.pointKey(carriage, point))) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Per-thread reason for the last rejection; fail returns null so callers can write return
	 * fail(...).
	 */
	private static final ThreadLocal<String> LAST_FAILURE = new ThreadLocal<>();

	@Nullable
	private static Crossing fail(String reason) {
		LAST_FAILURE.set(reason);
		return null;
	}

	public static String lastFailure() {
		String reason = LAST_FAILURE.get();
		return reason != null ? reason : "?";
	}

	/**
	 * A cache hit rebuilds the wrapper with the current frame; otherwise it searches a 1.5-block
	 * box around the node.
	 */
	@Nullable
	private static IPCreateTrainPortal portalAt(
		Level level,
		DimensionalCarriageEntity dce,
		TrackNodeLocation node,
		ResourceKey<Level> otherKey,
		TrackNodeLocation otherNode
	) {
		Vec3 location = node.getLocation();
		IPPortalFrame frame = IPCreateTrainPortal.frameAt(level, location);
		CachedPortal cached = PORTALS.get(dce);
		if (cached != null &&
			cached.node().equals(node) &&
			cached.otherKey().equals(otherKey) &&
			!cached.portal().isRemoved() &&
			cached.portal().level() == level
		) {
			return IPCreateTrainPortal.of(cached.portal(), frame);
		}
		ResourceKey<Level> otherDim = IPCreateTrainSides.realDimension(otherKey);
		// For a portal that leads to the same dimension, the node mapped through it must land
		// within 4 blocks (16 squared) of the other node.
		boolean within = otherDim.equals(level.dimension());
		Vec3 worldLocation = frame == null ? location : frame.toWorld(location);
		Vec3 otherLocation = otherNode.getLocation();
		List<Portal> candidates = IPPortalLookup.touching(
			level,
			new AABB(worldLocation, worldLocation).inflate(1.5),
			p -> !(p instanceof Mirror)
				&& p.getTeleportable()
				&& otherDim.equals(p.getDestDim())
				&& IPPortalFaces.onOwnSide(p, frame)
				&& IPCreatePortalTracks.trainsCross(p, frame == null ? 1.0 : frame.scale())
		);
		IPCreateTrainPortal best = null;
		double bestDistance = Double.MAX_VALUE;
		for (Portal candidate : candidates) {
			IPCreateTrainPortal via = IPCreateTrainPortal.of(candidate, frame);
			if (via == null) {
				continue;
			}
			if (within && via.through(location).distanceToSqr(otherLocation) >= 16.0) {
				continue;
			}
			double distance = candidate.getDistanceToNearestPointInPortal(worldLocation);
			// The nearest candidate within 1.5 blocks wins.
			if (distance < 1.5 && distance < bestDistance) {
				best = via;
				bestDistance = distance;
			}
		}
		// The cache is replaced on a hit and cleared on a miss, so a stale portal is never reused.
		if (best != null) {
			PORTALS.put(dce, new CachedPortal(node, otherKey, best.portal()));
		} else {
			PORTALS.remove(dce);
		}
		return best;
	}
}
