/*
 * Folds "far sides" of portals into terrain queries on the current thread: a caller installs a
 * list of sides with begin and restores the previous list with end, and while it is installed,
 * point and ray queries that land in or pass into a side are answered by that side's destination
 * level. Each query is given with coordinates mapped through the side's similarity, and ray
 * results are mapped back with a caller-supplied Unmap. A second thread-local flag marks a query
 * already running on a destination, so nested queries there use the plain level and are not folded
 * again.
 */
package velretix.imm_ptl.core.compat.sable_integration;

import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Supplier;

import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

import velretix.imm_ptl.core.compat.sable_straddle.IPPortalSimilarity;
import velretix.imm_ptl.core.compat.sable_straddle.IPStraddle;

public final class IPPortalTerrain {
    /**
     * A far side folded into the near one: destination, frame, and the box through which it is reached.
     */
    public record Side(
        Level dest, IPPortalSimilarity map, Vec3 origin, Vec3 normal, Vec3 axisW, double halfW, Vec3 axisH,
        double halfH, double depth
    ) {
        /**
         * The frame is read from fixed slots of the region array: origin from 0 to 2, normal from
         * 3 to 5, width axis from 6 to 8 with half-width at 9, height axis from 10 to 12 with
         * half-height at 13, and depth at 15.
         */
        public static Side of(IPStraddle.FarSide far) {
            double[] r = far.region();
            return new Side(far.dest(), far.map(),
                new Vec3(r[0], r[1], r[2]), new Vec3(r[3], r[4], r[5]),
                new Vec3(r[6], r[7], r[8]), r[9],
                new Vec3(r[10], r[11], r[12]), r[13], r[15]
            );
        }

        /**
         * Signed distance from the opening's plane along the normal: positive on the side's own half.
         */
        double depthOf(Vec3 p) {
            // The offset from the origin is projected onto the normal, so the sign tells the
            // half-space and zero means on the plane.
            return p.subtract(origin).dot(normal);
        }

        /**
         * Projects the offset onto each in-plane axis and compares with the half extents; points
         * exactly on the edge count as inside.
         */
        boolean withinOpening(Vec3 p) {
            Vec3 d = p.subtract(origin);
            return Math.abs(d.dot(axisW)) <= halfW && Math.abs(d.dot(axisH)) <= halfH;
        }

        /**
         * The strict depth > 0 leaves points lying on the plane itself outside the side.
         */
        boolean contains(Vec3 p) {
            double depth = depthOf(p);
            // in front of the plane, no deeper than the side reaches, and inside the opening
            return depth > 0 && depth <= this.depth && withinOpening(p);
        }

        /**
         * Where a ray coming from outside crosses the opening's plane into this side, if it does so within
         * the opening.
         */
        @org.jetbrains.annotations.Nullable
        Vec3 entry(Vec3 from, Vec3 to) {
            double a = depthOf(from);
            double b = depthOf(to);
            // After this test a <= 0 < b, so a - b is never zero and the fraction lies in [0, 1).
            if (a > 0 || b <= 0) {
                return null; // the ray does not cross the plane from outside to inside
            }
            // Linear interpolation to the plane: with a = -1 and b = 3 the fraction is -1 / -4 =
            // 0.25, a quarter of the way from from to to; when from lies on the plane (a = 0) the
            // crossing is from itself.
            Vec3 cross = from.lerp(to, a / (a - b));
            return withinOpening(cross) ? cross : null;
        }
    }

    /**
     * Casts a ray in a given level.
     */
    @FunctionalInterface
    public interface Ray<T> {
        @org.jetbrains.annotations.Nullable
        T cast(Level level, Vec3 from, Vec3 to);
    }

    /**
     * Brings a result made in another level's frame of reference back into this one's.
     */
    @FunctionalInterface
    public interface Unmap<T> {
        T unmap(T result, IPPortalSimilarity map);
    }

    /**
     * The list installed by begin for the current thread; absent when no sides are active.
     */
    private static final ThreadLocal<List<Side>> SIDES = new ThreadLocal<>();
    // Set while a query runs on a far side's level, so that query is not folded again.
    private static final ThreadLocal<Boolean> IN_DEST = new ThreadLocal<>();

    private IPPortalTerrain() {
    }

    /**
     * Sets the far sides for the current thread, returning the previous ones so they can be restored
     * with {@link #end}.
     */
    @org.jetbrains.annotations.Nullable
    public static List<Side> begin(List<Side> sides) {
        // The list is kept, not copied, so it must not change while installed; an empty list
        // clears the slot rather than storing it, so sides() returns null instead of an empty
        // list.
        List<Side> previous = SIDES.get();
        if (sides.isEmpty()) {
            SIDES.remove();
        } else {
            SIDES.set(sides);
        }
        return previous;
    }

    /**
     * Meant to be called with the value begin returned, typically in a finally block, so nested
     * begin/end pairs restore each other's lists.
     */
    public static void end(@org.jetbrains.annotations.Nullable List<Side> previous) {
        if (previous == null) {
            SIDES.remove();
        } else {
            SIDES.set(previous);
        }
    }

    /**
     * The far sides to fold in, or {@code null} when there are none or the query is already running on a
     * far side.
     */
    @org.jetbrains.annotations.Nullable
    private static List<Side> sides() {
        // Any non-null flag disables folding, which keeps a query already sent to a destination
        // level from being redirected again.
        return IN_DEST.get() == null ? SIDES.get() : null;
    }

    private static <T> T inDest(Supplier<T> query) {
        // The flag is removed in finally, so folding resumes on this thread even when the query
        // throws.
        IN_DEST.set(Boolean.TRUE);
        try {
            return query.get();
        } finally {
            IN_DEST.remove();
        }
    }

    @org.jetbrains.annotations.Nullable
    private static Side containing(Vec3 p) {
        // Sides are checked in list order and the first containing one wins when they overlap.
        List<Side> sides = sides();
        if (sides != null) {
            for (Side side : sides) {
                if (side.contains(p)) {
                    return side;
                }
            }
        }
        return null;
    }

    /**
     * Whether a ray starts on a far side or enters one on its way.
     */
    public static boolean reaches(Vec3 from, Vec3 to) {
        // Uses the same two tests as alongRay, so a true result means alongRay would not simply
        // cast in the given level.
        List<Side> sides = sides();
        if (sides == null) {
            return false;
        }
        for (Side side : sides) {
            if (side.contains(from) || side.entry(from, to) != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * A point query: if the point is on a far side, that side's level is asked instead with the point
     * mapped into its frame.
     */
    public static <T> T atPoint(Level level, Vec3 p, BiFunction<Level, Vec3, T> query) {
        // The query receives either the original level and point or the destination level and the
        // mapped point, never both.
        Side side = containing(p);
        return side == null
            ? query.apply(level, p)
            : inDest(() -> query.apply(side.dest(), side.map().mapPoint(p)));
    }

    /**
     * A ray query folded through the far sides.
     *
     * <p>A ray starting on a far side is cast in that side's level and its result mapped back. A ray
     * entering a far side is first cast in this level up to the entry point, and only if that hits nothing
     * is the rest cast in the far side's level.
     */
    @org.jetbrains.annotations.Nullable
    public static <T> T alongRay(Level level, Vec3 from, Vec3 to, Ray<T> ray, Unmap<T> unmap) {
        // Without installed sides, or inside a destination query, the ray is cast unchanged.
        List<Side> sides = sides();
        if (sides == null) {
            return ray.cast(level, from, to);
        }
        // A start inside a side takes priority over any entry: the whole ray is cast in that
        // side's level from the mapped start to the mapped end.
        for (Side side : sides) {
            if (side.contains(from)) {
                T found = inDest(() -> ray.cast(side.dest(), side.map().mapPoint(from), side.map().mapPoint(to)));
                return found == null ? null : unmap.unmap(found, side.map());
            }
        }
        Side nearest = null;
        Vec3 entry = null;
        // Among sides the ray enters, the one whose crossing is closest to from by squared
        // distance is kept; on a tie the earlier side in the list stays.
        for (Side side : sides) {
            Vec3 cross = side.entry(from, to);
            if (cross != null && (entry == null || cross.distanceToSqr(from) < entry.distanceToSqr(from))) {
                nearest = side;
                entry = cross;
            }
        }
        if (nearest == null) {
            return ray.cast(level, from, to);
        }
        // This level covers the span up to the nearest entry; past it the far side's level answers.
        T before = ray.cast(level, from, entry);
        if (before != null) {
            return before;
        }
        // Copies into locals that are never reassigned so the lambda can capture them; nearest and
        // entry are reassigned in the loop above.
        Side through = nearest;
        Vec3 at = entry;
        // The far cast starts at the mapped crossing point, so it covers only the part of the ray
        // beyond the opening.
        T found = inDest(() -> ray.cast(through.dest(), through.map().mapPoint(at), through.map().mapPoint(to)));
        return found == null ? null : unmap.unmap(found, nearest.map());
    }

    /**
     * Maps a block hit back through a side's frame: both its location and the direction of its face.
     */
    public static BlockHitResult unmapHit(BlockHitResult hit, IPPortalSimilarity map) {
        // The face normal is unmapped as a direction and snapped to the closest axis with
        // Direction.getNearest; the location is unmapped as a point while the block position and
        // inside flag are carried over unchanged.
        Vec3 face = map.unmapDirection(Vec3.atLowerCornerOf(hit.getDirection().getNormal()));
        return new BlockHitResult(map.unmapPoint(hit.getLocation()), Direction.getNearest(face.x, face.y, face.z),
            hit.getBlockPos(), hit.isInside()
        );
    }
}
