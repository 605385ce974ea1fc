/*
 * Mirrors a shield generator's registry update into the destination level of every portal straddle
 * session of the ship that holds the generator, and clips shield hits to the source's side of the
 * portal plane. afterUpdate runs after the registry's own update. It finds the shield instance
 * through the reflected SHIELDS map, stores one kept-side plane per matching session, and calls
 * mirror. mirror re-invokes the registry update in the destination level with the box and pose
 * mapped by the session's similarity, then records a Mirror entry and a plane for the mirrored
 * instance. keepSide filters hits against those planes, and isLoaded and blockEntityFor send
 * lookups for a fresh mirror back to its source level. The reflection handles are looked up once,
 * and any later failure clears them so every further update returns early.
 */
package velretix.imm_ptl.core.compat.sable_straddle;

import com.mojang.logging.LogUtils;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

/**
 * Mirrors Shield Generators shields of ships straddling a portal into the destination level.
 * Each shield update of such a ship is repeated, through the session's map, at the same block
 * position in the destination level, and hits are clipped to the side of the portal plane the
 * shield belongs to. A mirror that gets no update for more than two ticks is dropped.
 */
public final class IPStraddleShields {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final String REGISTRY = "com.anton.shieldgenerators.ShieldRegistry";

    /**
     * Tolerance used by keepSide: a hit less than this far behind a plane (measured along the
     * plane's normal) is still kept, so points lying on the plane survive rounding.
     */
    private static final double SEAM = 1.0e-3;

    /** The level a mirrored shield came from, and the game tick of its last update. */
    private record Mirror(ServerLevel source, long tick) {}

    /**
     * Per destination dimension, the block positions holding mirrored shields. mirror refreshes
     * entries, mirrorAt removes them lazily once stale, and reset clears the map.
     */
    private static final Map<ResourceKey<Level>, Map<BlockPos, Mirror>> MIRRORS = new HashMap<>();

    /** Shield instance -> kept-side planes (point, normal). */
    private static final Map<Object, double[][]> KEEP =
        Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * True after the first resolve attempt, so the lookup never repeats. From then on, a non-null
     * update means mirroring is on; disable nulls update and shields.
     */
    private static boolean resolved;
    private static Method update;
    private static Field shields;
    private static Method hitWorld;

    /** Set while this class itself calls the registry's update, so that call is not mirrored again. */
    private static boolean mirroring;

    private IPStraddleShields() {
    }

    /** Mirrors a shield update through every straddle session of the ship holding the generator. */
    public static void afterUpdate(ServerLevel level, BlockPos generatorPos, AABB bounds, AABB renderBounds,
                                   List<?> panels, List<?> triangles, @Nullable Pose3dc pose,
                                   double strength) {
        // With no ship pose there is nothing to map, so the update is not mirrored.
        if (mirroring || pose == null || !resolve()) {
            return;
        }
        Object field = instanceAt(level, generatorPos);
        if (field == null) {
            return;
        }
        SubLevel ship = Sable.HELPER.getContaining(level, generatorPos);
        // Collects one plane per matching session, so a ship in several sessions clips hits
        // against all of their planes.
        List<double[]> keep = new ArrayList<>(1);
        if (ship != null) {
            IPStraddleSessions.forEach(session -> {
                // only sessions of this ship leaving this level for another one
                if (session.ship != ship || session.source != level || session.dest == level ||
                    session.ship.isRemoved()) {
                    return;
                }
                // kept side: against the session normal
                keep.add(plane(session.origin, session.normal.scale(-1)));
                mirror(session, generatorPos, bounds, renderBounds, panels, triangles, pose, strength);
            });
        }
        // When no session matched, or the generator is not on a ship, any earlier planes are
        // dropped, so hits on this shield are no longer clipped.
        if (keep.isEmpty()) {
            KEEP.remove(field);
        }
        else {
            KEEP.put(field, keep.toArray(double[][]::new));
        }
    }

    private static void mirror(
        IPStraddleSessions.Session session, BlockPos pos, AABB shieldBox, AABB rayBox,
        List<?> mtris, List<?> utris, Pose3dc shipPose, double renderRadius
    ) {
        ServerLevel dest = session.dest;
        // Immutable copy, so a mutable position from the caller cannot change a key stored in
        // MIRRORS.
        BlockPos destPos = pos.immutable();
        Map<BlockPos, Mirror> mirrors = MIRRORS.computeIfAbsent(dest.dimension(), k -> new HashMap<>());
        // never overwrite a shield of the destination level that is not one of our mirrors
        if (!mirrors.containsKey(destPos) && instanceAt(dest, destPos) != null) {
            return;
        }
        IPPortalSimilarity map = session.map;
        // Cleared in finally, so even a failed call leaves later updates free to be mirrored.
        mirroring = true;
        try {
            // The mirror keeps the same block position in the destination level. The shield box
            // and pose go through the session map, and the time comes from the destination level's
            // clock.
            update.invoke(null, dest, destPos,
                map(map, shieldBox), map(map, rayBox), mtris, utris, map.mapPose(shipPose),
                dest.getGameTime(), renderRadius);
        }
        catch (ReflectiveOperationException | RuntimeException e) {
            disable("mirroring a shield", e);
            return;
        }
        finally {
            mirroring = false;
        }
        // Recorded only after a successful update, stamped with the destination level's time,
        // which mirrorAt later compares against the same level.
        mirrors.put(destPos, new Mirror(session.source, dest.getGameTime()));
        // The labelled block lets break skip storing a plane when the registry holds no instance
        // at destPos after the update. Otherwise the mirrored instance keeps the side the mapped
        // normal points to, the opposite of the side the source keeps, so each copy only takes
        // hits on its own side.
        in:
        {
            Object mirrored = instanceAt(dest, destPos);
            if (mirrored == null) {
                break in;
            }
            KEEP.put(mirrored,
                new double[][] {plane(map.mapPoint(session.origin), map.mapDirection(session.normal))});
        }
    }

    /** Drops a hit that lies behind any of the instance's kept-side planes. */
    public static Optional<?> keepSide(Object instance, Optional<?> hit) {
        if (hit.isEmpty()) {
            return hit;
        }
        double[][] keep = KEEP.get(instance);
        if (keep == null) {
            return hit;
        }
        // If the hit's world point cannot be read, the hit passes unchanged.
        Vec3 point = hitWorld(hit.get());
        if (point == null) {
            return hit;
        }
        for (double[] k : keep) {
            // Signed distance of the hit along the plane normal. For example, with plane point
            // (0,0,0) and normal (1,0,0), a hit at x = -0.5 gives -0.5, which is below -SEAM, so
            // it is dropped. A hit at x = -0.0005 is kept.
            if (k[3] * (point.x - k[0]) + k[4] * (point.y - k[1]) + k[5] * (point.z - k[2])
                < -SEAM) {
                return Optional.empty();
            }
        }
        return hit;
    }

    /** Whether the position is loaded; for a mirrored shield this is checked in its source level. */
    public static boolean isLoaded(ServerLevel level, BlockPos pos) {
        Mirror mirror = mirrorAt(level, pos);
        // The lookup goes through mirrorAt, so a stale mirror is dropped here and the destination
        // level answers for it.
        return mirror != null ? mirror.source().isLoaded(pos) : level.isLoaded(pos);
    }

    /** Block entity of a shield; for a mirrored shield it is read from its source level. */
    @Nullable
    public static BlockEntity blockEntityFor(ServerLevel level, BlockPos pos) {
        Mirror mirror = mirrorAt(level, pos);
        return mirror != null ? mirror.source().getBlockEntity(pos) : level.getBlockEntity(pos);
    }

    @Nullable
    private static Mirror mirrorAt(ServerLevel level, BlockPos pos) {
        Map<BlockPos, Mirror> mirrors = MIRRORS.get(level.dimension());
        if (mirrors == null) {
            return null;
        }
        Mirror mirror = mirrors.get(pos);
        if (mirror == null) {
            return null;
        }
        // a mirror not updated for more than two ticks is stale
        if (level.getGameTime() - mirror.tick() > 2) {
            mirrors.remove(pos);
            if (mirrors.isEmpty())
                MIRRORS.remove(level.dimension());
            return null;
        }
        return mirror;
    }

    /**
     * Clears the mirrors and planes only. The reflection handles and the resolved flag stay as
     * they are.
     */
    public static void reset() {
        MIRRORS.clear();
        KEEP.clear();
    }

    /**
     * Layout read by keepSide: indices 0 to 2 hold the point, 3 to 5 the normal.
     */
    private static double[] plane(Vec3 point, Vec3 normal) {
        return new double[] {point.x, point.y, point.z, normal.x, normal.y, normal.z};
    }

    /** Bounding box of the mapped corners of {@code box}. */
    private static AABB map(IPPortalSimilarity map, AABB box) {
        // All eight corners are mapped because a rotation moves the box's extremes. The result is
        // the axis-aligned box enclosing the mapped corners.
        double x0 = Double.POSITIVE_INFINITY, y0 = Double.POSITIVE_INFINITY,
            z0 = Double.POSITIVE_INFINITY;
        double x1 = Double.NEGATIVE_INFINITY, y1 = Double.NEGATIVE_INFINITY,
            z1 = Double.NEGATIVE_INFINITY;
        // Bits 0, 1 and 2 of c choose max or min for x, y and z. For example, c = 5 gives (maxX,
        // minY, maxZ).
        for (int c = 0; c < 8; c++) {
            Vec3 v = map.mapPoint(new Vec3(
                (c & 1) == 0 ? box.minX : box.maxX,
                (c & 2) == 0 ? box.minY : box.maxY,
                (c & 4) == 0 ? box.minZ : box.maxZ));
            x0 = Math.min(x0, v.x);
            y0 = Math.min(y0, v.y);
            z0 = Math.min(z0, v.z);
            x1 = Math.max(x1, v.x);
            y1 = Math.max(y1, v.y);
            z1 = Math.max(z1, v.z);
        }
        return new AABB(x0, y0, z0, x1, y1, z1);
    }

    @Nullable
    private static Object instanceAt(ServerLevel level, BlockPos pos) {
        try {
            // SHIELDS is read as a static field and treated as a map from dimension key to a map
            // from block position to instance. A null at either level yields null.
            Map<?, ?> all = (Map<?, ?>) shields.get(null);
            Map<?, ?> byWorld = all == null ? null : (Map<?, ?>) all.get(level.dimension());
            return byWorld == null ? null : byWorld.get(pos);
        }
        catch (ReflectiveOperationException | RuntimeException e) {
            disable("reading the shield registry", e);
            return null;
        }
    }

    @Nullable
    private static Vec3 hitWorld(Object nearest) {
        try {
            // The world method is looked up from the first hit's runtime class, and the cached
            // method is reused for every later hit.
            Method h = hitWorld;
            if (h == null) {
                h = nearest.getClass().getDeclaredMethod("world");
                h.setAccessible(true);
                hitWorld = h;
            }
            return (Vec3) h.invoke(nearest);
        }
        catch (ReflectiveOperationException | RuntimeException e) {
            disable("reading a shield hit", e);
            return null;
        }
    }

    /**
     * Looks up the registry's {@code update} method and shield map by reflection. If they are not
     * as expected, the feature is disabled instead of crashing.
     */
    private static boolean resolve() {
        if (resolved) {
            return update != null;
        }
        // Set before the attempt, so a failed lookup is never retried and later calls simply
        // return false.
        resolved = true;
        try {
            Class<?> registry = Class.forName(REGISTRY);
            Method up = registry.getDeclaredMethod("update", ServerLevel.class, BlockPos.class,
                AABB.class,
                AABB.class,
                List.class, List.class, Pose3dc.class, long.class, double.class);
            up.setAccessible(true);
            Field all = registry.getDeclaredField("SHIELDS");
            all.setAccessible(true);
            update = up;
            shields = all;
            LOGGER.info("[IPStraddle] Shield Generators found: shields of straddling ships are " +
                "mirrored through the portal");
        }
        catch (ReflectiveOperationException | RuntimeException e) {
            LOGGER.warn("[IPStraddle] Shield Generators' registry not as expected; shields are " +
                "not mirrored through portals", e);
        }
        return update != null;
    }

    /**
     * Warns only while update is still set, so the message is logged once. Nulling the handles
     * makes resolve return false from then on.
     */
    private static void disable(String what, Throwable e) {
        if (update != null) {
            LOGGER.warn("[IPStraddle] Shield Generators: failed {}; shields are no longer " +
                "mirrored through portals", what, e);
        }
        update = null;
        shields = null;
        KEEP.clear();
    }

}
