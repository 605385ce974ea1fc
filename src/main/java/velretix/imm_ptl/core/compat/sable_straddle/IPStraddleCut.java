/*
 * Turns straddle sessions into plane tests on ship blocks and into projections of ships seen
 * through portals. Keep planes come from the server session list or from the client session store,
 * depending on the level's side. sourceLocalPlanes and toLocal rewrite them into a ship's local
 * frame as {a, b, c, d}. classify then sorts a block into kept, crossing or cut, and trimBox
 * narrows a crossed block's boxes. A Projection pairs a ship with a similarity map and a
 * world-space keep plane. Projections are built from sessions ending in this level or from
 * unscaled portals leading elsewhere, and the far-half helpers use them to find blocks under an
 * entity.
 */
package velretix.imm_ptl.core.compat.sable_straddle;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3d;
import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;

import velretix.imm_ptl.core.compat.sable_straddle.client.IPStraddleClientSessions;
import velretix.imm_ptl.core.portal.Portal;

/**
 * What a portal's plane does to a ship's blocks, phrased as planes in the ship's own frame.
 * <p>
 * A block is cut away when its whole box lies behind some plane (away from the keep normal), and
 * trimmed against that plane when only part of it lies behind. Blocks wholly in front are kept.
 */
public final class IPStraddleCut {
    /**
     * Box corners within this distance of a plane count as being in front of it.
     */
    private static final double TOUCH = 1.0e-4;
    /**
     * A block trimmed thinner than this is dropped rather than kept as a sliver.
     */
    private static final double MIN_KEPT_THICKNESS = 0.01;

    private IPStraddleCut() {
    }


    /**
     * {@code null} while every keep plane is open to this block, the planes it crosses while some
     * only partly bury it, and {@link #CUT} once some plane buries the whole box.
     * <p>
     * Decided by the box's support along the plane normal rather than by the signed distances of
     * its eight corners.
     */
    public static @Nullable List<double[]> classify(List<double[]> localPlanes, BlockPos pos) {
        // Stays null until a crossing plane turns up, so blocks clear of every plane allocate
        // nothing; an empty plane list also yields null.
        List<double[]> crossing = null;
        for (double[] plane : localPlanes) {
            // Signed distance of the block centre, pos + 0.5 on each axis, from the plane.
            double s = plane[0] * (pos.getX() + 0.5) +
                plane[1] * (pos.getY() + 0.5) +
                plane[2] * (pos.getZ() + 0.5) + plane[3];
            // radius of the footprint of a block in the plane's direction
            double support = 0.5 * (Math.abs(plane[0]) + Math.abs(plane[1]) + Math.abs(plane[2]));
            // Returns at once: one plane burying the whole box is enough, whatever the remaining
            // planes say.
            if (s + support <= TOUCH) {
                return CUT;
            }
            // The lowest corner lies more than TOUCH behind the plane while the highest does not,
            // so only part of the box is buried.
            if (s - support < -TOUCH) {
                if (crossing == null) {
                    crossing = new ArrayList<>(1);
                }
                crossing.add(plane);
            }
        }
        return crossing;
    }

    /**
     * Returned by {@link #classify} for a block that is cut away entirely; compared by identity.
     */
    public static final List<double[]> CUT = List.of();

    /**
     * Tightens the box against the planes. Returns false rather than inverting when the box cannot
     * be kept, so the caller drops it.
     * <p>
     * A plane that mostly faces one box axis clips the box along that axis. For a more tilted
     * plane the box is only tested: it is kept whole if any corner is in front, otherwise dropped.
     */
    public static boolean trimBox(double[] min, double[] max, BlockPos pos, List<double[]> planes) {
        // min and max are edited in place, in block-relative coordinates, for example the 0..1
        // boxes of a VoxelShape. After a false return they may be partly changed and should be
        // discarded.
        for (double[] plane : planes) {
            // Folds the block origin into the constant term, so the plane can be evaluated
            // directly on block-relative coordinates.
            double d = plane[3] + plane[0] * pos.getX() + plane[1] * pos.getY() + plane[2] * pos.getZ();
            // clip against the axis the plane mostly faces
            int axis = 0;
            for (int i = 1; i < 3; i++) {
                if (Math.abs(plane[i]) > Math.abs(plane[axis])) {
                    axis = i;
                }
            }
            double n = plane[axis];
            // Below 0.7 the plane is tilted too far for a one-axis clip to follow it, so the box
            // is only kept or dropped whole.
            if (Math.abs(n) < 0.7) {
                boolean anyKept = false;
                // Corner i takes min or max on x, y and z from its bits 0, 1 and 2; the loop stops
                // at the first corner more than TOUCH in front.
                for (int i = 0; i < 8 && !anyKept; i++) {
                    double x = (i & 1) == 0 ? min[0] : max[0];
                    double y = (i & 2) == 0 ? min[1] : max[1];
                    double z = (i & 4) == 0 ? min[2] : max[2];
                    anyKept = plane[0] * x + plane[1] * y + plane[2] * z + d > TOUCH;
                }
                if (!anyKept) {
                    return false;
                }
                continue;
            }
            // plane.n + d = 0 along that axis gives the crossing coordinate
            double lateral = d;
            for (int i = 0; i < 3; i++) {
                if (i != axis) {
                    lateral += plane[i] * 0.5 * (min[i] + max[i]);
                }
            }
            // Example: plane (1, 0, 0, -5.3) at pos.x = 5 gives d = -0.3 and t = 0.3. n > 0, so
            // min x becomes 0.3 and the box keeps x from 0.3 to 1.
            double t = -lateral / n;
            // A positive component keeps the high side, so the lower bound rises; a negative one
            // keeps the low side, so the upper bound falls.
            if (n > 0) {
                min[axis] = Math.max(min[axis], t);
            }
            else {
                max[axis] = Math.min(max[axis], t);
            }
            // Also catches t lying beyond the far face, where max - min goes negative.
            if (max[axis] - min[axis] < MIN_KEPT_THICKNESS) {
                return false;
            }
        }
        return true;
    }

    /**
     * The ship whose plot holds {@code pos}, or null.
     */
    public static @Nullable SubLevel shipAt(Level level, BlockPos pos) {
        SubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null) {
            return null;
        }
        // Ship blocks live in plots looked up by chunk; a position outside every plot has no ship.
        LevelPlot plot = container.getPlot(new ChunkPos(pos));
        return plot == null ? null : plot.getSubLevel();
    }

    /**
     * The world-space plane through {@code point} with {@code normal}, as {a, b, c, d} in the
     * local frame of {@code pose}.
     */
    public static double[] toLocal(Pose3dc pose, Vec3 point, Vec3 normal) {
        // Only the orientation acts on the normal, so pose scale cannot stretch it, while the
        // point goes through the full inverse pose.
        Vector3d n = pose.orientation().transformInverse(new Vector3d(normal.x, normal.y, normal.z));
        Vec3 p = pose.transformPositionInverse(point);
        // d = -n·p, so n·x + d is zero at the plane point and positive on the side the normal
        // faces.
        return new double[] {n.x, n.y, n.z, -(n.x * p.x + n.y * p.y + n.z * p.z)};
    }

    /**
     * The ship's keep planes as half spaces in its local frame under {@code pose}.
     */
    public static List<double[]> sourceLocalPlanes(Level level, SubLevel ship, Pose3dc pose) {
        // Each stored plane is six values, point xyz then normal xyz; each output plane is four
        // local values.
        List<double[]> planes = level.isClientSide()
            ? IPStraddleClientSessions.keepPlanesOf(ship)
            : serverKeepPlanes(level, ship);
        if (planes.isEmpty()) {
            return List.of();
        }
        List<double[]> local = new ArrayList<>(planes.size());
        for (double[] plane : planes) {
            local.add(toLocal(pose, new Vec3(plane[0], plane[1], plane[2]), new Vec3(plane[3], plane[4], plane[5])));
        }
        return local;
    }

    /**
     * Whether any ship in this level has a straddle session to cut against.
     */
    public static boolean anyFrom(Level level) {
        return level.isClientSide()
            ? !IPStraddleClientSessions.isEmpty()
            : IPStraddleSessions.anyFrom(level);
    }

    /**
     * Whether the block has been cut off the source ship entirely.
     */
    public static boolean isCutAway(Level level, BlockPos pos) {
        // no session is the common case and there is nothing to cut against
        if (level.isClientSide() ? IPStraddleClientSessions.isEmpty() : !IPStraddleSessions.anyFrom(level)) {
            return false;
        }
        // Each missing link (no container, no plot, no ship) means the block is not a ship block
        // and nothing is cut.
        SubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null) {
            return false;
        }
        LevelPlot plot = container.getPlot(new ChunkPos(pos));
        if (plot == null) {
            return false;
        }
        SubLevel ship = plot.getSubLevel();
        if (ship == null) {
            return false;
        }
        List<double[]> planes = level.isClientSide()
            ? IPStraddleClientSessions.keepPlanesOf(ship)
            : serverKeepPlanes(level, ship);
        if (planes.isEmpty()) {
            return false;
        }
        // Uses the logical pose, unlike raycastShape, which prefers the level's pose provider.
        Pose3dc pose = ship.logicalPose();
        // The test runs in world space: the block centre is moved out of plot space rather than
        // the plane moved in.
        Vec3 centre = pose.transformPosition(Vec3.atCenterOf(pos));
        for (double[] plane : planes) {
            // the block's extent along the plane normal, in world-space lengths
            Vector3d local = pose.orientation().transformInverse(new Vector3d(plane[3], plane[4], plane[5]));
            double support = 0.5 * IPShipScale.of(pose)
                * (Math.abs(local.x) + Math.abs(local.y) + Math.abs(local.z));
            // The same burying test as classify's CUT: the centre's distance in front of the plane
            // point plus the support must not exceed TOUCH.
            if (plane[3] * (centre.x - plane[0]) +
                plane[4] * (centre.y - plane[1]) +
                plane[5] * (centre.z - plane[2]) + support <= TOUCH) {
                return true;
            }
        }
        return false;
    }

    /**
     * A ship seen in a level through a portal: {@code map} takes the ship to its mapped copy, and
     * the keep plane is given in the world space of that level.
     */
    public record Projection(
        SubLevel ship,
        IPPortalSimilarity map,
        Vec3 keepPoint,
        Vec3 keepNormal,
        UUID portal
    ) {
        /**
         * Bounds of the mapped ship.
         */
        public AABB mappedBounds() {
            // The map can rotate the ship, so all eight mapped corners are taken and their min and
            // max give an axis-aligned box enclosing them.
            BoundingBox3dc box = ship.boundingBox();
            double minX = Double.POSITIVE_INFINITY;
            double minY = Double.POSITIVE_INFINITY;
            double minZ = Double.POSITIVE_INFINITY;
            double maxX = Double.NEGATIVE_INFINITY;
            double maxY = Double.NEGATIVE_INFINITY;
            double maxZ = Double.NEGATIVE_INFINITY;
            for (int i = 0; i < 8; i++) {
                Vec3 corner = map.mapPoint(new Vec3(
                    (i & 1) == 0 ? box.minX() : box.maxX(),
                    (i & 2) == 0 ? box.minY() : box.maxY(),
                    (i & 4) == 0 ? box.minZ() : box.maxZ()
                ));
                minX = Math.min(minX, corner.x);
                minY = Math.min(minY, corner.y);
                minZ = Math.min(minZ, corner.z);
                maxX = Math.max(maxX, corner.x);
                maxY = Math.max(maxY, corner.y);
                maxZ = Math.max(maxZ, corner.z);
            }
            return new AABB(minX, minY, minZ, maxX, maxY, maxZ);
        }

        /**
         * The keep plane as a half space in the mapped pose's local frame.
         */
        public double[] localPlane(Pose3dc mappedPose) {
            return IPStraddleCut.toLocal(mappedPose, keepPoint, keepNormal);
        }

        /**
         * Whether any part of the block at {@code pos} lies in front of the keep plane.
         */
        public boolean keepsBlock(Pose3dc mappedPose, BlockPos pos) {
            // Mirrors the CUT test in isCutAway: true when the block's farthest corner lies more
            // than TOUCH in front of the keep plane.
            Vec3 center = mappedPose.transformPosition(Vec3.atCenterOf(pos));
            Vector3d local = mappedPose.orientation().transformInverse(new Vector3d(keepNormal.x, keepNormal.y, keepNormal.z));
            double support = 0.5 * IPShipScale.of(mappedPose) * (Math.abs(local.x) + Math.abs(local.y) + Math.abs(local.z));
            return keepNormal.dot(center.subtract(keepPoint)) + support > TOUCH;
        }
    }

    /**
     * Ships of sessions from another level whose destination is this level, as seen here.
     */
    public static List<Projection> projectionsInto(Level level) {
        if (level.isClientSide()) {
            return IPStraddleClientSessions.projectionsInto(level);
        }
        List<Projection> projections = new ArrayList<>(1);
        IPStraddleSessions.forEach(session -> {
            // Only sessions entering this level from a different one, with the ship still present;
            // the session's keep plane is mapped into this level.
            if (
                session.dest == level &&
                    session.source != level &&
                    !session.ship.isRemoved()
            ) {
                projections.add(new Projection(
                    session.ship,
                    session.map,
                    session.map.mapPoint(session.origin),
                    session.map.mapDirection(session.normal),
                    session.portal.getUUID()
                ));
            }
        });
        return projections;
    }

    /**
     * Ships behind the given unscaled portals into other dimensions, found by mapping
     * {@code bounds} through each portal. Each projection maps the ship back to this side, and
     * keeps what lies behind the portal's plane.
     */
    public static List<Projection> behindPortals(Level level, List<Portal> portals, AABB bounds) {
        // Allocated only once a ship is found; with none, an immutable empty list is returned.
        List<Projection> projections = List.of();
        for (Portal portal : portals) {
            // Scaled portals and portals into this same dimension are skipped.
            if (portal.getScale() != 1.0 || portal.getDestDim() == level.dimension()) {
                continue;
            }
            Level dest = portal.getDestWorld();
            if (dest == null) {
                continue;
            }
            IPPortalSimilarity isometry = IPPortalSimilarity.of(portal);
            double minX = Double.POSITIVE_INFINITY;
            double minY = Double.POSITIVE_INFINITY;
            double minZ = Double.POSITIVE_INFINITY;
            double maxX = Double.NEGATIVE_INFINITY;
            double maxY = Double.NEGATIVE_INFINITY;
            double maxZ = Double.NEGATIVE_INFINITY;
            // The query box is carried through the portal corner by corner and re-enclosed, so
            // ships on the far side can be searched in dest.
            for (int i = 0; i < 8; i++) {
                Vec3 corner = isometry.mapPoint(new Vec3(
                    (i & 1) == 0 ? bounds.minX : bounds.maxX,
                    (i & 2) == 0 ? bounds.minY : bounds.maxY,
                    (i & 4) == 0 ? bounds.minZ : bounds.maxZ
                ));
                minX = Math.min(minX, corner.x);
                minY = Math.min(minY, corner.y);
                minZ = Math.min(minZ, corner.z);
                maxX = Math.max(maxX, corner.x);
                maxY = Math.max(maxY, corner.y);
                maxZ = Math.max(maxZ, corner.z);
            }
            BoundingBox3d mapped = new BoundingBox3d(minX, minY, minZ, maxX, maxY, maxZ);
            for (SubLevel ship : Sable.HELPER.getAllIntersecting(dest, mapped)) {
                if (ship.isRemoved()) {
                    continue;
                }
                if (projections.isEmpty()) {
                    projections = new ArrayList<>(1);
                }
                // The inverse map brings the far ship back to this side. The reversed portal
                // normal makes the kept half the part behind the portal plane.
                projections.add(new Projection(
                    ship,
                    isometry.inverse(),
                    portal.getOriginPos(),
                    portal.getNormal().scale(-1f),
                    portal.getUUID()
                ));
            }
        }
        return projections;
    }

    /**
     * The projection of the ship into this level, or null if the ship is in this level or has
     * none.
     */
    public static @Nullable Projection projectionOf(Level level, SubLevel ship) {
        // A ship in this level is drawn directly, never projected; otherwise the first projection
        // for it is returned.
        if (ship.getLevel() == level) {
            return null;
        }
        for (Projection projection : projectionsInto(level)) {
            if (projection.ship() == ship) {
                return projection;
            }
        }
        return null;
    }

    /**
     * Like {@link #projectionOf}, but picks the ship's projection whose keep point is nearest the
     * centre of {@code near}.
     */
    public static @Nullable Projection projectionNear(
        Level level,
        SubLevel ship,
        AABB near
    ) {
        if (ship.getLevel() == level) {
            return null;
        }
        Vec3 centre = near.getCenter();
        Projection best = null;
        double bestScore = Double.POSITIVE_INFINITY;
        for (Projection projection : projectionsInto(level)) {
            if (projection.ship() != ship) {
                continue;
            }
            // Squared distance suffices for ranking; on a tie the earlier projection stays.
            double score = centre.distanceToSqr(projection.keepPoint());
            if (score < bestScore) {
                best = projection;
                bestScore = score;
            }
        }
        return best;
    }

    /**
     * The projection whose mapped bounds, grown by a block, hold a point just below the entity's
     * feet; null otherwise.
     */
    public static @Nullable Projection farHalfNear(Entity entity) {
        List<Projection> projections = projectionsInto(entity.level());
        if (projections.isEmpty()) {
            return null;
        }
        // Only bounds are tested here, with a point 0.2 below the feet and a block of slack; the
        // keep plane is not consulted, and the first match wins.
        Vec3 feet = entity.position().subtract(0, 0.2, 0);
        for (Projection projection : projections) {
            if (projection.mappedBounds().inflate(1).contains(feet)) {
                return projection;
            }
        }
        return null;
    }

    /**
     * The kept, non-air block of a projected ship at {@code depth} below the entity's feet; null
     * otherwise.
     */
    public static @Nullable BlockState farHalfBlockUnder(Entity entity, double depth) {
        FarHalfUnder under = farHalfUnder(entity, depth);
        return under == null ? null : under.state();
    }

    /**
     * The ship holding the block {@link #farHalfBlockUnder} finds.
     */
    public static @Nullable SubLevel farHalfShipUnder(Entity entity, double depth) {
        FarHalfUnder under = farHalfUnder(entity, depth);
        return under == null ? null : under.ship();
    }

    private record FarHalfUnder(SubLevel ship, BlockState state) {
    }

    private static @Nullable FarHalfUnder farHalfUnder(Entity entity, double depth) {
        List<Projection> projections = projectionsInto(entity.level());
        if (projections.isEmpty()) {
            return null;
        }
        Vec3 feet = entity.position().subtract(0, depth, 0);
        for (Projection projection : projections) {
            // within half a block: what sits under the feet, not a box with room to spare
            if (!projection.mappedBounds().inflate(0.5).contains(feet)) {
                continue;
            }
            // Carrying the ship's logical pose through the map gives its pose as seen here, so the
            // inverse takes the feet point into plot coordinates.
            Pose3dc mapped = projection.map().mapPose(projection.ship().logicalPose());
            BlockPos pos = BlockPos.containing(mapped.transformPositionInverse(feet));
            // A block on the cut-away side of the keep plane is ignored, and the next projection
            // is tried.
            if (!projection.keepsBlock(mapped, pos)) {
                continue;
            }
            // The block is read from the ship's own level, where its plot lives, not from the
            // entity's level.
            BlockState state = projection.ship().getLevel().getBlockState(pos);
            // Air falls through to the next projection, so only a solid hit ends the search.
            if (!state.isAir()) {
                return new FarHalfUnder(projection.ship(), state);
            }
        }
        return null;
    }

    /**
     * Keep planes of the ship's sessions from this level, as point and normal facing away from
     * the portal's normal.
     */
    private static List<double[]> serverKeepPlanes(Level level, SubLevel ship) {
        List<double[]> planes = new ArrayList<>(1);
        IPStraddleSessions.forEach(session -> {
            // The normal is negated, so each plane keeps the side opposite the portal's normal.
            // The six-value layout is what sourceLocalPlanes and isCutAway read.
            if (session.source == level && session.ship == ship) {
                planes.add(new double[] {
                    session.origin.x, session.origin.y, session.origin.z,
                    -session.normal.x, -session.normal.y, -session.normal.z
                });
            }
        });
        return planes;
    }

}
