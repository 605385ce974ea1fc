/*
 * Server-side geometry behind straddle sessions: where a ship's blocks lie against a portal's
 * plane, which way it moves, whether a block centre has swept through the opening, and how deep
 * its blocks press into the portal's frame. With Create, a ship's blocks include those of the
 * contraptions on it. The pose of each ship is captured once a tick, so a
 * sweep runs from the last captured pose to the current one. All state is keyed by ship UUID.
 */
package velretix.imm_ptl.core.compat.sable_straddle;

import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModList;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;

import velretix.imm_ptl.core.compat.create_integration.IPCreateShipContraptions;
import velretix.imm_ptl.core.portal.Portal;
import velretix.imm_ptl.core.portal.PortalExtension;

public final class IPShipCrossingDetector {
    /** Movement along the normal below this, in blocks a tick, counts as none. */
    private static final double STILL = 1e-4;
    /** How far from the plane frame blocks and ship blocks are looked at. */
    private static final double FRAME_REACH = 1.5;

    /** Where the ship's blocks lie: no blocks, wholly before the plane, on both sides, wholly past it. */
    public enum Phase { NONE, APPROACHING, STRADDLING, CROSSED }

    /** Along the through-portal normal: toward the destination, or back toward the source. */
    public enum Direction { NONE, TOWARD_SOURCE, TOWARD_DESTINATION }

    public record State(Phase phase, double maxDistance, Direction currentDirection, Direction sweptDirection,
                        boolean sweptThroughAperture, boolean startedBeforePlane) {
        public static final State EMPTY = new State(Phase.NONE, Double.NEGATIVE_INFINITY, Direction.NONE, Direction.NONE, false, false);
    }

    private static final class History {
        @Nullable
        Pose3d previous;
        @Nullable
        Pose3d current;
        long blocksTick = Long.MIN_VALUE;
        List<BlockPos> blocks = List.of();
        /** Per portal: whether the ship was first seen before its plane, and its last sweep through the opening. */
        final Map<UUID, Crossing> crossings = new HashMap<>();
        @Nullable
        Arrival arrival;
    }

    private static final class Crossing {
        final boolean startedBeforePlane;
        Direction swept = Direction.NONE;

        Crossing(boolean startedBeforePlane) {
            this.startedBeforePlane = startedBeforePlane;
        }
    }

    /** A ship that came out of a portal at origin, moving along throughDir, in that tick. */
    private record Arrival(Vec3 origin, Vec3 throughDir, long tick) {
    }

    private static final Map<UUID, History> HISTORY = new HashMap<>();

    private IPShipCrossingDetector() {
    }

    private static History history(ServerSubLevel ship) {
        return HISTORY.computeIfAbsent(ship.getUniqueId(), id -> new History());
    }

    /** Keeps the ship's pose of this tick; the pose kept before becomes the last one. */
    public static void capture(ServerSubLevel ship) {
        History history = history(ship);
        Pose3d now = new Pose3d(ship.logicalPose());
        history.previous = history.current != null ? history.current : now;
        history.current = now;
    }

    /** The ship's solid plot blocks, read once a tick. */
    public static List<BlockPos> blocks(ServerSubLevel ship, long tick) {
        History history = history(ship);
        if (history.arrival != null && history.arrival.tick() != tick) {
            history.arrival = null;
        }
        if (history.blocksTick != tick) {
            List<BlockPos> blocks = new ArrayList<>();
            BoundingBox3ic box = ship.getPlot().getBoundingBox();
            ServerLevel level = ship.getLevel();
            if (box.maxX() >= box.minX()) {
                for (BlockPos pos : BlockPos.betweenClosed(box.minX(), box.minY(), box.minZ(), box.maxX(), box.maxY(), box.maxZ())) {
                    if (!level.getBlockState(pos).isAir()) {
                        blocks.add(pos.immutable());
                    }
                }
            }
            // A Create contraption on the ship (a bearing's swung blocks) is part of its hull.
            if (ModList.get().isLoaded("create")) {
                IPCreateShipContraptions.addBlocks(ship, blocks);
            }
            history.blocks = blocks;
            history.blocksTick = tick;
        }
        return history.blocks;
    }

    /** The world box over the ship's last and current pose; null when it has no blocks. */
    @Nullable
    public static AABB sweptBounds(ServerSubLevel ship) {
        BoundingBox3ic box = ship.getPlot().getBoundingBox();
        if (box.maxX() < box.minX()) {
            return null;
        }
        Pose3dc now = ship.logicalPose();
        History history = HISTORY.get(ship.getUniqueId());
        return worldBox(now, box).minmax(worldBox(history != null && history.previous != null ? history.previous : now, box));
    }

    private static AABB worldBox(Pose3dc pose, BoundingBox3ic box) {
        AABB result = null;
        for (int corner = 0; corner < 8; corner++) {
            Vector3d p = pose.transformPosition(new Vector3d(
                (corner & 1) == 0 ? box.minX() : box.maxX() + 1,
                (corner & 2) == 0 ? box.minY() : box.maxY() + 1,
                (corner & 4) == 0 ? box.minZ() : box.maxZ() + 1));
            AABB point = new AABB(p.x, p.y, p.z, p.x, p.y, p.z);
            result = result == null ? point : result.minmax(point);
        }
        return result;
    }

    private static Pose3dc before(ServerSubLevel ship) {
        History history = HISTORY.get(ship.getUniqueId());
        return history != null && history.previous != null ? history.previous : ship.logicalPose();
    }

    private static Vec3 center(Pose3dc pose, BlockPos block) {
        Vector3d p = pose.transformPosition(new Vector3d(block.getX() + 0.5, block.getY() + 0.5, block.getZ() + 0.5));
        return new Vec3(p.x, p.y, p.z);
    }

    /** Half the extent of one turned and scaled block along the unit direction. */
    private static double halfExtent(Pose3dc pose, Vec3 direction) {
        Vector3d dir = new Vector3d(direction.x, direction.y, direction.z);
        Vector3d axis = new Vector3d();
        double sum = 0;
        for (int i = 0; i < 3; i++) {
            axis.set(i == 0 ? pose.scale().x() : 0, i == 1 ? pose.scale().y() : 0, i == 2 ? pose.scale().z() : 0);
            pose.orientation().transform(axis);
            sum += Math.abs(axis.dot(dir));
        }
        return sum / 2;
    }

    private static boolean inAperture(Portal portal, Vec3 point) {
        Vec3 offset = point.subtract(portal.getOriginPos());
        return Math.abs(offset.dot(portal.getAxisW())) <= portal.getWidth() / 2
            && Math.abs(offset.dot(portal.getAxisH())) <= portal.getHeight() / 2;
    }

    private static Vec3 step(ServerSubLevel ship) {
        Pose3dc before = before(ship);
        return new Vec3(ship.logicalPose().position().x() - before.position().x(),
            ship.logicalPose().position().y() - before.position().y(),
            ship.logicalPose().position().z() - before.position().z());
    }

    public static State evaluate(ServerSubLevel ship, List<BlockPos> blocks, Portal portal, Vec3 normal, double margin) {
        if (blocks.isEmpty()) {
            return State.EMPTY;
        }
        Pose3dc now = ship.logicalPose();
        Pose3dc before = before(ship);
        Vec3 origin = portal.getOriginPos();
        double extent = halfExtent(now, normal);
        double min = Double.POSITIVE_INFINITY;
        double max = Double.NEGATIVE_INFINITY;
        Direction swept = Direction.NONE;
        for (BlockPos block : blocks) {
            Vec3 c = center(now, block);
            double d = c.subtract(origin).dot(normal);
            min = Math.min(min, d - extent);
            max = Math.max(max, d + extent);
            Vec3 p = center(before, block);
            double dp = p.subtract(origin).dot(normal);
            if ((dp < 0) != (d < 0) && inAperture(portal, p.lerp(c, dp / (dp - d)))) {
                swept = d > dp ? Direction.TOWARD_DESTINATION : Direction.TOWARD_SOURCE;
            }
        }
        Phase phase = max <= margin ? Phase.APPROACHING : min >= -margin ? Phase.CROSSED : Phase.STRADDLING;
        double moved = step(ship).dot(normal);
        Direction current = moved > STILL ? Direction.TOWARD_DESTINATION : moved < -STILL ? Direction.TOWARD_SOURCE : Direction.NONE;
        History history = history(ship);
        Arrival arrival = history.arrival;
        // A ship that came out of a portal on this portal's plane, moving through it, entered by it,
        // unless this is the flipped twin of the portal it came out of, which leads back.
        Portal twin = PortalExtension.get(portal).flippedPortal;
        boolean arrivedThrough = arrival != null && arrival.throughDir().dot(normal) > 0.999
            && Math.abs(arrival.origin().subtract(origin).dot(normal)) < 1e-3
            && (twin == null || twin.getOriginPos().distanceTo(arrival.origin()) > 1e-3);
        Crossing crossing = history.crossings.computeIfAbsent(portal.getUUID(), id -> new Crossing(arrivedThrough || phase != Phase.CROSSED));
        if (swept != Direction.NONE) {
            crossing.swept = swept;
        } else if (arrivedThrough && crossing.swept == Direction.NONE) {
            crossing.swept = Direction.TOWARD_DESTINATION;
        }
        return new State(phase, max, current, crossing.swept, crossing.swept != Direction.NONE, crossing.startedBeforePlane);
    }

    /** Whether some block meets the plane and every block meeting it has its centre inside the opening. */
    public static boolean straddlesInsideAperture(ServerSubLevel ship, List<BlockPos> blocks, Portal portal, Vec3 normal, double margin) {
        Pose3dc now = ship.logicalPose();
        double extent = halfExtent(now, normal) + margin;
        boolean any = false;
        for (BlockPos block : blocks) {
            Vec3 c = center(now, block);
            if (Math.abs(c.subtract(portal.getOriginPos()).dot(normal)) <= extent) {
                if (!inAperture(portal, c)) {
                    return false;
                }
                any = true;
            }
        }
        return any;
    }

    /** Whether, going on as in its last step for the given number of steps, a block centre passes through the opening. */
    public static boolean willEnter(ServerSubLevel ship, List<BlockPos> blocks, Portal portal, Vec3 normal, double margin, double segments) {
        Vec3 ahead = step(ship).scale(segments);
        if (ahead.dot(normal) <= STILL) {
            return false;
        }
        for (BlockPos block : blocks) {
            Vec3 c = center(ship.logicalPose(), block);
            Vec3 next = c.add(ahead);
            double d = c.subtract(portal.getOriginPos()).dot(normal);
            double dNext = next.subtract(portal.getOriginPos()).dot(normal);
            if (d < 0 && dNext >= -margin && inAperture(portal, c.lerp(next, Math.min(1, -d / (dNext - d))))) {
                return true;
            }
        }
        return false;
    }

    public static double frameContact(ServerLevel level, ServerSubLevel ship, List<BlockPos> blocks, Portal portal, Vec3 normal) {
        return frameOverlaps(level, ship, blocks, portal, normal, Vec3.ZERO, Double.POSITIVE_INFINITY, null);
    }

    public static double frameContactAhead(ServerLevel level, ServerSubLevel ship, List<BlockPos> blocks, Portal portal, Vec3 normal, double segments) {
        return frameOverlaps(level, ship, blocks, portal, normal, step(ship).scale(segments), Double.POSITIVE_INFINITY, null);
    }

    /** The deepest overlap of the ship's blocks with the portal's frame; frame blocks overlapped deeper than margin go in overlapping. */
    public static double frameOverlaps(ServerLevel level, ServerSubLevel ship, List<BlockPos> blocks, Portal portal, Vec3 normal, double margin, Map<BlockPos, Double> overlapping) {
        return frameOverlaps(level, ship, blocks, portal, normal, Vec3.ZERO, margin, overlapping);
    }

    /**
     * The deepest overlap, in blocks, of the ship's blocks moved by shift with the solid blocks
     * around the opening on its plane; negative is the gap between the nearest ones, and negative
     * infinity means no frame or no block near it.
     */
    private static double frameOverlaps(ServerLevel level, ServerSubLevel ship, List<BlockPos> blocks, Portal portal, Vec3 normal,
                                        Vec3 shift, double margin, @Nullable Map<BlockPos, Double> overlapping) {
        Pose3dc now = ship.logicalPose();
        Vec3 origin = portal.getOriginPos();
        double hx = halfExtent(now, new Vec3(1, 0, 0));
        double hy = halfExtent(now, new Vec3(0, 1, 0));
        double hz = halfExtent(now, new Vec3(0, 0, 1));
        List<AABB> near = new ArrayList<>();
        for (BlockPos block : blocks) {
            Vec3 c = center(now, block).add(shift);
            if (Math.abs(c.subtract(origin).dot(normal)) <= FRAME_REACH + hx + hy + hz) {
                near.add(new AABB(c.x - hx, c.y - hy, c.z - hz, c.x + hx, c.y + hy, c.z + hz));
            }
        }
        double deepest = Double.NEGATIVE_INFINITY;
        if (near.isEmpty()) {
            return deepest;
        }
        AABB area = portal.getThinBoundingBox().inflate(FRAME_REACH);
        for (BlockPos pos : BlockPos.betweenClosed(BlockPos.containing(area.minX, area.minY, area.minZ), BlockPos.containing(area.maxX, area.maxY, area.maxZ))) {
            Vec3 c = Vec3.atCenterOf(pos);
            if (inAperture(portal, c) || Math.abs(c.subtract(origin).dot(normal)) > 1 || level.getBlockState(pos).isAir()) {
                continue;
            }
            AABB frame = new AABB(pos);
            for (AABB box : near) {
                double depth = Math.min(Math.min(
                    Math.min(box.maxX, frame.maxX) - Math.max(box.minX, frame.minX),
                    Math.min(box.maxY, frame.maxY) - Math.max(box.minY, frame.minY)),
                    Math.min(box.maxZ, frame.maxZ) - Math.max(box.minZ, frame.minZ));
                deepest = Math.max(deepest, depth);
                if (overlapping != null && depth > margin) {
                    overlapping.merge(pos.immutable(), depth, Math::max);
                }
            }
        }
        return deepest;
    }

    /** The ship's last world step, or null before two captures. */
    @Nullable
    public static Vec3 seededStep(ServerSubLevel ship) {
        History history = HISTORY.get(ship.getUniqueId());
        return history == null || history.previous == null ? null : step(ship);
    }

    /** Gives a ship that just came out of a portal the step it came with, and the passage it came through. */
    public static void seedArrival(ServerSubLevel arrived, Vec3 step, Vec3 portalOrigin, Vec3 throughDir, int tick) {
        History history = new History();
        history.current = new Pose3d(arrived.logicalPose());
        history.previous = new Pose3d(arrived.logicalPose());
        history.previous.position().sub(step.x, step.y, step.z);
        history.arrival = new Arrival(portalOrigin, throughDir, tick);
        HISTORY.put(arrived.getUniqueId(), history);
    }

    public static void retain(Set<UUID> live) {
        HISTORY.keySet().retainAll(live);
    }

    public static void forget(UUID ship) {
        HISTORY.remove(ship);
    }

    public static void reset() {
        HISTORY.clear();
    }
}
