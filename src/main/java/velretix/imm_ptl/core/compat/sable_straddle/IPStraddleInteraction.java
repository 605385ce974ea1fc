/*
 * Brings the straddle cut into raycasts and block reach through thread-local state. A caller wraps
 * a raycast in withFarHalfRay to cut one ship against a given plane, or brackets a ray with
 * beginRay and endRay. raycastShape, consulted per block, reads both to choose planes, then
 * classifies and trims the block's shape. reachPoints, isShipPortalBlock and toWorld move plot
 * positions into world space through ship poses, and through sessions into other dimensions.
 */
package velretix.imm_ptl.core.compat.sable_straddle;

import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.mixinterface.clip_overwrite.LevelPoseProviderExtension;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Tuple;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import velretix.imm_ptl.core.IPGlobal;
import velretix.imm_ptl.core.McHelper;
import velretix.imm_ptl.core.compat.sable_integration.IPSableCompatHelper;
import velretix.imm_ptl.core.portal.Portal;

/**
 * How the straddle cut reaches raycasts and block reach.
 */
public final class IPStraddleInteraction {
    /**
     * The ship and local plane a far-half raycast on this thread cuts against.
     */
    private record FarHalfRay(SubLevel ship, double[] localPlane) {
    }

    /**
     * Set only inside withFarHalfRay; null means no far-half ray is running on this thread.
     */
    private static final ThreadLocal<FarHalfRay> FAR_HALF_RAY = new ThreadLocal<>();

    /**
     * How many rays on this thread started in plot space; shapes are left uncut for them unless a
     * far-half ray is active. Counted so nested rays unmark correctly.
     */
    private static final ThreadLocal<int[]> SHIP_RAY = ThreadLocal.withInitial(() -> new int[1]);

    private IPStraddleInteraction() {
    }

    /**
     * Runs {@code raycast} with blocks of {@code ship} cut against {@code localPlane}.
     */
    public static <T> T withFarHalfRay(SubLevel ship, double[] localPlane, Supplier<T> raycast) {
        // The previous value is restored in finally, so nested or throwing raycasts unwind to the
        // outer ray's state. When there was none, the slot is removed rather than left holding
        // null.
        FarHalfRay previous = FAR_HALF_RAY.get();
        FAR_HALF_RAY.set(new FarHalfRay(ship, localPlane));
        try {
            return raycast.get();
        }
        finally {
            if (previous == null) {
                FAR_HALF_RAY.remove();
            }
            else {
                FAR_HALF_RAY.set(previous);
            }
        }
    }

    /**
     * Marks the ray when {@code from} lies in plot space. True tells the caller to unmark, see
     * {@link #endRay}.
     */
    public static boolean beginRay(Vec3 from) {
        // Returns false without counting, so endRay(false) is a no-op; callers must pass back
        // exactly what this returned.
        if (!IPSableCompatHelper.isPlotSpacePosition(from.x, from.z)) {
            return false;
        }
        SHIP_RAY.get()[0]++;
        return true;
    }

    public static void endRay(boolean marked) {
        if (marked) {
            SHIP_RAY.get()[0]--;
        }
    }

    /**
     * The shape a raycast against {@code shape} at {@code pos} should see: empty for a ship block
     * cut away, trimmed for one crossed by a plane (whole for fluids), and unchanged otherwise.
     */
    public static VoxelShape raycastShape(
        Level level, BlockPos pos, VoxelShape shape, boolean fluid
    ) {
        FarHalfRay far = FAR_HALF_RAY.get();
        // With no far-half ray, a ray started in plot space, or a level with no sessions, sees
        // shapes uncut.
        if (far == null && (SHIP_RAY.get()[0] > 0 || !IPStraddleCut.anyFrom(level))) {
            return shape;
        }
        SubLevel ship = IPStraddleCut.shipAt(level, pos);
        if (ship == null) {
            return shape;
        }
        List<double[]> planes;
        // The far-half plane applies only to its own ship; other ship blocks the ray meets are cut
        // against their own keep planes.
        if (far != null && far.ship() == ship) {
            planes = List.of(far.localPlane());
        }
        else {
            // the ship's own keep planes
            planes = IPStraddleCut.sourceLocalPlanes(level, ship, raycastPose(level, ship));
            if (planes.isEmpty()) {
                return shape;
            }
        }
        List<double[]> crossing = IPStraddleCut.classify(planes, pos);
        if (crossing == null) {
            return shape;
        }
        // Identity comparison with CUT; a fully buried block vanishes even for fluid queries.
        if (crossing == IPStraddleCut.CUT) {
            return Shapes.empty();
        }
        // Fluids are never trimmed, only removed whole.
        if (fluid) {
            return shape;
        }
        VoxelShape kept = Shapes.empty();
        // Each box of the shape is trimmed on its own and the survivors are unioned; if every box
        // is dropped the result is empty.
        for (AABB box : shape.toAabbs()) {
            double[] min = {box.minX, box.minY, box.minZ};
            double[] max = {box.maxX, box.maxY, box.maxZ};
            if (IPStraddleCut.trimBox(min, max, pos, crossing)) {
                kept = Shapes.or(kept, Shapes.box(min[0], min[1], min[2], max[0], max[1], max[2]));
            }
        }
        return kept;
    }

    /**
     * The ship pose to carve against: the pose the level provides, if it provides one, otherwise
     * the logical pose.
     */
    public static Pose3dc raycastPose(Level level, SubLevel ship) {
        if (level instanceof LevelPoseProviderExtension provider) {
            return provider.sable$getPose(ship);
        }
        return ship.logicalPose();
    }

    /**
     * World points from which the block at {@code pos} can be reached: its centre, in world space
     * for a ship block, plus that point mapped into the destination of each of the ship's sessions
     * from this level into another.
     */
    public static List<Tuple<ResourceKey<Level>, Vec3>> reachPoints(
        ServerLevel world, BlockPos pos
    ) {
        Vec3 center = Vec3.atCenterOf(pos);
        List<Tuple<ResourceKey<Level>, Vec3>> points = new ArrayList<>(2);
        // Only positions in plot space are looked up as ships; anything else is reached at its own
        // centre.
        SubLevel ship = IPSableCompatHelper.isPlotSpacePosition(center.x, center.z)
            ? IPStraddleCut.shipAt(world, pos)
            : null;
        if (ship == null) {
            points.add(new Tuple<>(world.dimension(), center));
            return points;
        }
        // The list always begins with the world-space point in this level, then adds one mapped
        // point per session leaving for another level.
        Vec3 worldPos = ship.logicalPose().transformPosition(center);
        points.add(new Tuple<>(world.dimension(), worldPos));
        IPStraddleSessions.forEach(session -> {
            if (session.ship == ship && session.source == world && session.dest != world) {
                points.add(new Tuple<>(
                    session.dest.dimension(),
                    session.map.mapPoint(worldPos)
                ));
            }
        });
        return points;
    }

    /**
     * Whether the block at {@code pos} belongs to a ship and has a portal near it in world space.
     */
    public static boolean isShipPortalBlock(Level level, BlockPos pos) {
        SubLevel ship = IPStraddleCut.shipAt(level, pos);
        if (ship == null) {
            return false;
        }
        Pose3dc pose = raycastPose(level, ship);
        Vec3 centre = pose.transformPosition(Vec3.atCenterOf(pos));
        // 0.87: about half a block's diagonal
        double half = 0.87 * IPShipScale.of(pose);
        // The search box is a cube of side 2 × half around the world-space centre, with the global
        // portal radius limit passed to the traversal.
        return McHelper.traverseEntitiesByBox(
            Portal.class,
            level,
            new AABB(centre, centre).inflate(half),
            IPGlobal.maxNormalPortalRadius,
            portal -> McHelper.placeholder
        ) != null;
    }

    /**
     * Maps a point in a ship's plot to world space through the ship's pose; other points are
     * returned unchanged.
     */
    public static Vec3 toWorld(Level level, Vec3 location) {
        if (!IPSableCompatHelper.isPlotSpacePosition(location.x, location.z)) {
            return location;
        }
        SubLevel ship = IPStraddleCut.shipAt(level, BlockPos.containing(location));
        // Plot-space points outside any ship's plot are returned unchanged.
        return ship == null ? location : raycastPose(level, ship).transformPosition(location);
    }
}
