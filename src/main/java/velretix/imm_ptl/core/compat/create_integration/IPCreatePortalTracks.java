/*
 * Converts a straight track beside a portal into a portal-shaped track and binds it to the track
 * at the portal's far end. If there is nothing to bind to yet, the track keeps the portal shape
 * unbound and waits. Every track this code reshapes carries the OWN flag in its persistent data,
 * and the move, mend, unlink and revert paths skip tracks without it. A block move takes two
 * calls: beforeBlocksMoved fills the shared static MOVING map and movingFrom, afterBlocksMoved
 * reads and clears them, and onPartnerRemoved checks the map in between so a moved partner is not
 * taken for a removed one. Graph walks add a same-dimension edge between the two sides through
 * IPCreatePortalEdges. A size change rescans the cells around the portal and links or unlinks
 * tracks depending on trainsCross.
 */
package velretix.imm_ptl.core.compat.create_integration;

import com.mojang.logging.LogUtils;
import com.simibubi.create.AllTags;
import com.simibubi.create.content.trains.graph.TrackNodeLocation;
import com.simibubi.create.content.trains.track.TrackBlock;
import com.simibubi.create.content.trains.track.TrackBlockEntity;
import com.simibubi.create.content.trains.track.TrackShape;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.UnaryOperator;

import net.createmod.catnip.math.BlockFace;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

import velretix.imm_ptl.core.compat.portal_pieces.IPPortalFaces;
import velretix.imm_ptl.core.compat.portal_pieces.IPPortalFrame;
import velretix.imm_ptl.core.compat.portal_pieces.IPPortalShipFrames;
import velretix.imm_ptl.core.compat.ship_portals.IPShipPortals;
import velretix.imm_ptl.core.portal.Portal;
import velretix.imm_ptl.core.portal.PortalPlaceholderBlock;

/**
 * Create tracks that run into a portal.
 *
 * <p>A straight track next to a portal becomes a Create portal track, bound
 * (<code>TrackBlockEntity.boundLocation</code>) to the track at the portal's
 * other end. <code>IPCreatePortalTrackProvider</code> finds that other end;
 * this class makes, keeps and undoes the bindings: when tracks are moved, when
 * a track graph walk finds them, when a partner is removed, when the portal is
 * lost and when the portal changes size.</p>
 */
public final class IPCreatePortalTracks {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final String TAG = "[IPCreatePortalTracks] ";
    // marks a portal track as made by this mod
    private static final String OWN = "ip_aeronautics:own_portal_track";

    /**
     * A bound portal track being moved: where it goes, and what it is bound to.
     */
    private record Moving(ServerLevel to, BlockPos toPos,
                          ResourceKey<Level> boundDimension, BlockPos boundPos) {
    }

    /**
     * Keyed by each bound track's old position in movingFrom and holding its target place and old
     * binding. It is filled only by beforeBlocksMoved, is non-empty only until afterBlocksMoved
     * clears it, and can hold one move at a time because it is static.
     */
    private static final Map<BlockPos, Moving> MOVING = new HashMap<>();
    /**
     * Dimension the moved blocks come from, needed because MOVING keys carry no dimension.
     */
    private static ResourceKey<Level> movingFrom;
    // largest number of cells scanned when a portal changes size
    private static final int MAX_SCALE_CELLS = 16384;

    private IPCreatePortalTracks() {
    }

    /**
     * Remember the bindings of this mod's portal tracks among the blocks about
     * to be moved.
     */
    public static void beforeBlocksMoved(ServerLevel level, Iterable<BlockPos> blocks, UnaryOperator<BlockPos> moved,
                                         ServerLevel to) {
        // Clearing first keeps entries left by an earlier call from being applied to this move.
        MOVING.clear();
        movingFrom = level.dimension();
        for (BlockPos block : blocks) {
            BlockState state = level.getBlockState(block);
            // Only flagged, portal-shaped, already bound tracks are recorded; unbound or unflagged
            // portal tracks get no rebinding after the move.
            if (state.getBlock() instanceof TrackBlock
                    && state.getValue(TrackBlock.SHAPE).isPortal()
                    && isOwn(level, block)
                    && level.getBlockEntity(block) instanceof TrackBlockEntity track
                    && track.boundLocation != null) {
                // The key is copied with immutable() because the iterated positions may be a
                // reused mutable BlockPos; the binding is stored as it was before the move.
                MOVING.put(block.immutable(), new Moving(to, moved.apply(block),
                        track.boundLocation.getFirst(), track.boundLocation.getSecond()));
            }
        }
    }

    /**
     * Bind the moved portal tracks again, to their partners' new places when
     * those moved too.
     */
    public static void afterBlocksMoved() {
        // When both partners moved, each pair is bound twice, once from each side, with the same
        // result: A' to B' and B' to A'.
        for (Moving end : MOVING.values()) {
            // A partner counts as moved only if it is bound in the source dimension and its old
            // position is a key; without the dimension check, equal coordinates in another
            // dimension would match.
            Moving other = end.boundDimension().equals(movingFrom) ? MOVING.get(end.boundPos()) : null;
            // A partner that did not move is looked up in its bound dimension; if that level is
            // unknown, the entry is skipped at the next check.
            ServerLevel otherLevel = other != null
                    ? other.to()
                    : end.to().getServer().getLevel(end.boundDimension());
            BlockPos otherPos = other != null ? other.toPos() : end.boundPos();
            // The target block entity must already exist, so this has to run after the blocks are
            // placed at their new positions.
            if (end.to().getBlockEntity(end.toPos()) instanceof TrackBlockEntity moved && otherLevel != null) {
                moved.bind(otherLevel.dimension(), otherPos);
                // Sets the ownership flag again on the block entity at the new position, so the
                // moved track still passes the isOwn checks.
                moved.getPersistentData().putBoolean(OWN, true);
                moved.setChanged();
                end.to().scheduleTick(end.toPos(), moved.getBlockState().getBlock(), 1);
                // An unloaded partner keeps its binding to the old position; mendLink rebinds it
                // later, when a graph walk reaches this track and finds no track at that old
                // position.
                if (otherLevel.isLoaded(otherPos)
                        && otherLevel.getBlockEntity(otherPos) instanceof TrackBlockEntity far) {
                    far.bind(end.to().dimension(), end.toPos());
                    far.setChanged();
                    otherLevel.scheduleTick(otherPos, far.getBlockState().getBlock(), 1);
                }
                LOGGER.info(TAG + "the track moved to {} in {} stays linked to {} in {}",
                        end.toPos(), end.to().dimension().location(),
                        otherPos, otherLevel.dimension().location());
            }
        }
        MOVING.clear();
    }

    /**
     * Bind the partner back to this track when its own binding no longer
     * leads to a track.
     */
    private static void mendLink(ServerLevel level, BlockPos pos, TrackBlockEntity track) {
        // Relies on a non-null boundLocation; the only caller, onGraphWalk, checks it first.
        ServerLevel otherLevel = level.getServer().getLevel(track.boundLocation.getFirst());
        BlockPos otherPos = track.boundLocation.getSecond();
        // Gives up unless the partner's level is known, its chunk is loaded, and it is a flagged
        // track block entity.
        if (otherLevel == null
                || !otherLevel.isLoaded(otherPos)
                || !isOwn(otherLevel, otherPos)
                || !(otherLevel.getBlockEntity(otherPos) instanceof TrackBlockEntity other)) {
            return;
        }
        if (other.boundLocation != null) {
            ServerLevel boundLevel = level.getServer().getLevel(other.boundLocation.getFirst());
            BlockPos boundPos = other.boundLocation.getSecond();
            // Since && binds tighter than ||, the partner is left alone if it already points here,
            // or if it points to a loaded track block anywhere; only a binding to an unloaded
            // position or a non-track block is replaced.
            if (boundPos.equals(pos) && other.boundLocation.getFirst().equals(level.dimension())
                    || boundLevel != null && boundLevel.isLoaded(boundPos)
                    && boundLevel.getBlockState(boundPos).getBlock() instanceof TrackBlock) {
                return;
            }
        }
        other.bind(level.dimension(), pos);
        other.setChanged();
        otherLevel.scheduleTick(otherPos, other.getBlockState().getBlock(), 1);
        LOGGER.info(TAG + "the portal track at {} in {} is linked to {} in {} again",
                otherPos, otherLevel.dimension().location(), pos, level.dimension().location());
    }

    /**
     * Turn a straight track next to a portal into a portal track, linked to
     * the track at the other end if there is one, else waiting for one.
     *
     * @return whether the track stands next to a portal
     */
    public static boolean connect(ServerLevel level, BlockPos pos, BlockState state) {
        // Only the straight XO and ZO shapes get an axis; diagonal, curved or already portal
        // shapes return false at once.
        TrackShape shape = state.getValue(TrackBlock.SHAPE);
        Direction.Axis axis = shape == TrackShape.XO
                ? Direction.Axis.X
                : (shape == TrackShape.ZO ? Direction.Axis.Z : null);
        if (axis == null) {
            return false;
        }
        // Tries the negative direction first and returns at the first side with a portal
        // placeholder, so a track with portals at both ends uses only the negative side.
        for (Direction.AxisDirection sign : Direction.AxisDirection.values()) {
            Direction toPortal = Direction.get(sign, axis);
            if (level.getBlockState(pos.relative(toPortal)).getBlock()
                != PortalPlaceholderBlock.instance) {
                continue;
            }
            IPCreatePortalTrackProvider.ExitSpot spot =
                    IPCreatePortalTrackProvider.exitSpot(
                            level, new BlockFace(pos, toPortal));
            BlockState other = spot == null
                    ? null
                    : spot.level().getBlockState(spot.pos());
            // If there is an exit spot but its block cannot be linked, this track is still
            // reshaped and waits.
            if (spot != null
                    && isLinkable(spot.level(), spot.pos(), other, spot.towardPortal())) {
                link(level, pos, state, toPortal, spot, other);
            }
            else {
                // nothing to link at the other end yet
                bridge(level, pos, state, toPortal);
            }
            // Returns true whether the track was linked or only bridged.
            return true;
        }
        return false;
    }

    /**
     * Accepts a straight track on the spot's axis (towardPortal EAST needs XO, NORTH needs ZO), or
     * a flagged, unbound portal track whose shape faces the portal; it is called only with a
     * non-null spot and state.
     */
    private static boolean isLinkable(
        ServerLevel level, BlockPos pos, BlockState state, Direction towardPortal) {
        if (!(state.getBlock() instanceof TrackBlock)) {
            return false;
        }
        TrackShape shape = state.getValue(TrackBlock.SHAPE);
        if (shape == (towardPortal.getAxis() == Direction.Axis.X
                ? TrackShape.XO : TrackShape.ZO)) {
            return true;
        }
        // an unbound portal track of this mod facing the portal is waiting to be linked
        return shape == TrackShape.asPortal(towardPortal)
                && IPCreatePortalTracks.isOwn(level, pos)
                && level.getBlockEntity(pos) instanceof TrackBlockEntity track
                && track.boundLocation == null;
    }

    /**
     * Flag 3 makes the change send block updates and reach clients; HAS_BE gives the track a block
     * entity to hold the flag.
     */
    private static void bridge(
        ServerLevel level, BlockPos pos, BlockState state, Direction toPortal) {
        level.setBlock(pos, state.setValue(
                TrackBlock.SHAPE, TrackShape.asPortal(toPortal)
        ).setValue(TrackBlock.HAS_BE, true), 3);
        // The block entity is read after setBlock, since it comes with the new state.
        if (level.getBlockEntity(pos) instanceof TrackBlockEntity track) {
            track.getPersistentData().putBoolean(OWN, true);
            track.setChanged();
        }
        LOGGER.info(TAG + "the track at {} in {} reaches into the portal,"
                        + " waiting for a track at the other end",
                pos, level.dimension().location());
    }

    private static void link(
        ServerLevel level, BlockPos pos, BlockState state, Direction toPortal,
        IPCreatePortalTrackProvider.ExitSpot spot, BlockState other) {
        // both blocks first, then the bindings
        level.setBlock(pos, state.setValue(
                TrackBlock.SHAPE, TrackShape.asPortal(toPortal)
        ).setValue(TrackBlock.HAS_BE, true), 3);
        // Reshapes the far block even if it was already a waiting portal track facing the portal.
        BlockState otherBridge = other
                .setValue(TrackBlock.SHAPE, TrackShape.asPortal(spot.towardPortal()))
                .setValue(TrackBlock.HAS_BE, true);
        // Block states are shared instances and setValue returns the same one when nothing
        // changes, so identity shows the far block already had this shape.
        boolean otherWasBridge = other == otherBridge;
        spot.level().setBlock(spot.pos(), otherBridge, 3);
        // If either block entity is missing, both blocks keep their portal shapes but stay
        // unbound.
        if (level.getBlockEntity(pos) instanceof TrackBlockEntity near
                && spot.level().getBlockEntity(spot.pos())
                instanceof TrackBlockEntity far) {
            // The binding is symmetric: each side holds the other's dimension and position.
            near.bind(spot.level().dimension(), spot.pos());
            far.bind(level.dimension(), pos);
            near.getPersistentData().putBoolean(OWN, true);
            far.getPersistentData().putBoolean(OWN, true);
            near.setChanged();
            far.setChanged();
            // a block whose state did not change gets no update, so tick it
            if (otherWasBridge) {
                spot.level().scheduleTick(spot.pos(), otherBridge.getBlock(), 1);
            }
            if (level.getBlockState(pos) == state) {
                level.scheduleTick(pos, state.getBlock(), 1);
            }
            LOGGER.info(TAG + "linked the tracks at {} in {} and {} in {}"
                            + " through the portal",
                    pos, level.dimension().location(),
                    spot.pos(), spot.level().dimension().location());
        }
    }

    /**
     * A graph walk that finds a bound portal track of this mod in the same
     * dimension adds the edge between the two portal sides.
     */
    public static void onGraphWalk(ServerLevel level, BlockPos pos, BlockState state,
                                   Collection<TrackNodeLocation.DiscoveredLocation> found) {
        // The flag is read straight from persistent data here; unflagged or unbound portal tracks
        // add nothing to the walk.
        if (!(state.getBlock() instanceof TrackBlock block)
                || !state.getValue(TrackBlock.HAS_BE)
                || !state.getValue(TrackBlock.SHAPE).isPortal()
                || !(level.getBlockEntity(pos) instanceof TrackBlockEntity track)
                || track.boundLocation == null
                || !track.getPersistentData().getBoolean(OWN)) {
            return;
        }
        // Mends the partner's binding on every walk, including links to other dimensions, before
        // the same-dimension check.
        mendLink(level, pos, track);
        ResourceKey<Level> boundDim = track.boundLocation.getFirst();
        // Links to another dimension, or tracks that IPCreateTeleportersTrains.isLeftToIt reports,
        // get no edge here.
        if (!boundDim.equals(level.dimension()) || IPCreateTeleportersTrains.isLeftToIt(track)) {
            return;
        }
        BlockPos boundPos = track.boundLocation.getSecond();
        BlockState boundState = level.getBlockState(boundPos);
        // A binding whose position no longer holds a track block adds no edge.
        if (!AllTags.AllBlockTags.TRACKS.matches(boundState)
                || !(boundState.getBlock() instanceof TrackBlock boundBlock)) {
            return;
        }
        TrackNodeLocation face = face(level, block, pos, state);
        TrackNodeLocation boundFace = face(level, boundBlock, boundPos, boundState);
        IPCreatePortalEdges.add(face, boundFace);
        // the portal sides have to be nodes for the edge between them
        for (TrackNodeLocation.DiscoveredLocation location : found) {
            // A discovered location equal to either face is forced to be a node, so the new edge
            // ends at graph nodes.
            if (location.equals(face) || location.equals(boundFace)) {
                location.forceNode();
            }
        }
    }

    /**
     * Returns the end of the track's first axis: bottom centre, raised by the elevation, plus half
     * the axis vector. For example, at (10,64,5) with axis (1,0,0) and elevation 0 this is
     * (11.0,64,5.5).
     */
    private static TrackNodeLocation face(
        ServerLevel level, TrackBlock block, BlockPos pos, BlockState state) {
        double height = block.getElevationAtCenter(level, pos, state);
        Vec3 center = Vec3.atBottomCenterOf(pos).add(0, height, 0);
        return new TrackNodeLocation(
                block.getTrackAxes(level, pos, state).getFirst().scale(0.5).add(center)).in(level);
    }

    /**
     * Let the tracks on both sides of a newly placed horizontal-axis portal
     * block check whether they now run into a portal.
     */
    public static void onPortalBlockPlaced(ServerLevel level, BlockPos pos, Direction.Axis axis) {
        // Only X or Z portal blocks have horizontal neighbours for a track to run along.
        if (axis.isVertical()) {
            return;
        }
        // Checks the neighbours on both sides along the axis; tracks already in portal shape are
        // skipped, and the others are only ticked, not changed here.
        for (Direction.AxisDirection sign : Direction.AxisDirection.values()) {
            BlockPos track = pos.relative(Direction.get(sign, axis));
            BlockState state = level.getBlockState(track);
            if (state.getBlock() instanceof TrackBlock
                    && !state.getValue(TrackBlock.SHAPE).isPortal()) {
                level.scheduleTick(track, state.getBlock(), 1);
            }
        }
    }

    /**
     * The portal track whose partner was removed waits for a track again.
     *
     * @return false only for a portal track not made by this mod
     */
    public static boolean onPartnerRemoved(ServerLevel level, BlockPos pos, BlockPos removed) {
        // The check uses the removed position alone, without a dimension, while a move is under
        // way.
        if (MOVING.containsKey(removed)) {
            // the partner is being moved and is bound again afterwards
            return true;
        }
        // A block that is no longer a portal track has nothing to reset, so the result is true.
        BlockState state = level.getBlockState(pos);
        if (!(state.getBlock() instanceof TrackBlock)
                || !state.getValue(TrackBlock.SHAPE).isPortal()) {
            return true;
        }
        if (!isOwn(level, pos)) {
            return false;
        }
        // Clears the binding but keeps the portal shape and the ownership flag.
        waitAgain(level, pos, state);
        return true;
    }

    /**
     * The portal at this mod's portal track is gone: unlink it and turn it
     * back into a straight track.
     *
     * @return the straight track state, or null if the track is not this mod's
     */
    @Nullable
    public static BlockState onPortalLost(ServerLevel level, BlockPos pos, BlockState state) {
        // Also returns null when the track has no block entity.
        if (!isOwn(level, pos)
            || !(level.getBlockEntity(pos) instanceof TrackBlockEntity track)) {
            return null;
        }
        // Unlinks the partner before clear() erases this track's binding, because unlinkPartner
        // reads that binding to find the partner.
        unlinkPartner(level, pos, track);
        clear(track);
        // With the flag removed, the track no longer counts as owned by any of these paths.
        track.getPersistentData().remove(OWN);
        LOGGER.info(TAG + "the portal at the track at {} in {} is gone:"
                        + " an ordinary track again",
                pos, level.dimension().location());
        return straight(state);
    }

    /** Whether trains cross <code>portal</code> once its near side scales as given. */
    public static boolean trainsCross(Portal portal, double nearScale) {
        return IPPortalFaces.blockForBlock(portal, nearScale);
    }

    /** At the portal's current size. */
    public static boolean trainsCross(Portal portal) {
        // Uses the scale of the near side, IPShipPortals.sideScale(portal, true).
        return trainsCross(portal, IPShipPortals.sideScale(portal, true));
    }

    /**
     * The portal just changed size. Where trains no longer cross it, the
     * portal tracks around it are unlinked and wait again; where they do,
     * waiting portal tracks are linked.
     */
    public static void onPortalScaleChanged(Portal portal) {
        // Client-side and non-teleportable portals are ignored.
        if (!(portal.level() instanceof ServerLevel level)
                || !portal.isTeleportable()) {
            return;
        }
        boolean cross = trainsCross(portal);
        // Grows the box by 1.5 so it takes in tracks in the cells next to the portal surface.
        AABB around = portal.getBoundingBox().inflate(1.5);
        // on a ship, scan the box of all eight corners in the ship's own coordinates
        UUID carrier = IPShipPortals.ownSideCarrier(portal);
        if (carrier != null) {
            // The frame is looked up only when IPPortalFaces.SABLE is set; without a frame the
            // whole scan is dropped.
            IPPortalFrame frame = IPPortalFaces.SABLE
                    ? IPPortalShipFrames.frameOf(level, carrier) : null;
            if (frame == null) {
                return;
            }
            AABB local = null;
            // Bits 0, 1 and 2 of i choose max or min for x, y and z; for example, i = 5 (binary
            // 101) gives (maxX, minY, maxZ). The union of the converted corners is an axis-aligned
            // box that holds the rotated one.
            for (int i = 0; i < 8; i++) {
                Vec3 corner = frame.toLocal(new Vec3(
                        (i & 1) == 0 ? around.minX : around.maxX,
                        (i & 2) == 0 ? around.minY : around.maxY,
                        (i & 4) == 0 ? around.minZ : around.maxZ));
                local = local == null
                        ? new AABB(corner, corner) : local.minmax(new AABB(corner, corner));
            }
            around = local;
        }
        BlockPos min = BlockPos.containing(around.minX, around.minY, around.minZ);
        BlockPos max = BlockPos.containing(around.maxX, around.maxY, around.maxZ);
        // Counted as a long; for example, a 3×5×4 box is 60 cells, while a 26³ box (17576 cells)
        // is over the limit, so no track around such a portal is relinked or unlinked here.
        long count = (long) (max.getX() - min.getX() + 1)
                * (max.getY() - min.getY() + 1) * (max.getZ() - min.getZ() + 1);
        if (count > MAX_SCALE_CELLS) {
            return;
        }
        // betweenClosed reuses one mutable position, so it is copied at the next step before being
        // bound or logged.
        for (BlockPos cell : BlockPos.betweenClosed(min, max)) {
            BlockState state = level.getBlockState(cell);
            if (!(state.getBlock() instanceof TrackBlock)
                    || !state.getValue(TrackBlock.SHAPE).isPortal()
                    || !isOwn(level, cell)
                    || !(level.getBlockEntity(cell) instanceof TrackBlockEntity track)) {
                continue;
            }
            // The track must still face a portal placeholder on its portal side.
            Direction toPortal = portalSide(state.getValue(TrackBlock.SHAPE));
            if (toPortal == null
                    || level.getBlockState(cell.relative(toPortal)).getBlock()
                    != PortalPlaceholderBlock.instance) {
                continue;
            }
            BlockPos pos = cell.immutable();
            // Only two changes are acted on: a bound track where trains no longer cross, and a
            // waiting track where they do; the other two cases are left as they are.
            if (!cross && track.boundLocation != null) {
                LOGGER.info(TAG + "the portal at the track at {} in {} changes size now"
                                + " (scale {}): trains no longer cross it",
                        pos, level.dimension().location(),
                        String.format("%.3f", portal.getScale()));
                unlinkPartner(level, pos, track);
                waitAgain(level, pos, state);
            }
            else if (cross && track.boundLocation == null) {
                // Same link step as connect, but with no bridge fallback, since the track is
                // already waiting.
                IPCreatePortalTrackProvider.ExitSpot spot =
                        IPCreatePortalTrackProvider.exitSpot(
                                level, new BlockFace(pos, toPortal));
                BlockState other = spot == null
                        ? null
                        : spot.level().getBlockState(spot.pos());
                if (spot != null
                        && isLinkable(spot.level(), spot.pos(), other, spot.towardPortal())) {
                    link(level, pos, state, toPortal, spot, other);
                }
            }
        }
    }

    /**
     * Reverses TrackShape.asPortal over the four horizontal directions; returns null for shapes
     * that are not portal shapes.
     */
    @Nullable
    private static Direction portalSide(TrackShape shape) {
        for (Direction direction : Direction.Plane.HORIZONTAL) {
            if (TrackShape.asPortal(direction) == shape) {
                return direction;
            }
        }
        return null;
    }

    /**
     * False when there is no block entity, or it is not a track block entity.
     */
    private static boolean isOwn(ServerLevel level, BlockPos pos) {
        return level.getBlockEntity(pos) instanceof TrackBlockEntity track
                && track.getPersistentData().getBoolean(OWN);
    }

    /**
     * Only the partner is changed; callers clear this track themselves. An unloaded partner keeps
     * its binding.
     */
    private static void unlinkPartner(ServerLevel level, BlockPos pos, TrackBlockEntity track) {
        if (track.boundLocation == null) {
            return;
        }
        ServerLevel other = level.getServer().getLevel(track.boundLocation.getFirst());
        BlockPos otherPos = track.boundLocation.getSecond();
        if (other == null || !other.isLoaded(otherPos)) {
            return;
        }
        BlockState otherState = other.getBlockState(otherPos);
        // only this mod's portal track that is still bound back to this one
        if (otherState.getBlock() instanceof TrackBlock
                && otherState.getValue(TrackBlock.SHAPE).isPortal()
                && isOwn(other, otherPos)
                && other.getBlockEntity(otherPos) instanceof TrackBlockEntity otherTrack
                && otherTrack.boundLocation != null
                && otherTrack.boundLocation.getSecond().equals(pos)
                && otherTrack.boundLocation.getFirst().equals(level.dimension())) {
            waitAgain(other, otherPos, otherState);
        }
    }

    /**
     * Keeps the portal shape and flag; the tick is scheduled even when there is no block entity to
     * clear.
     */
    private static void waitAgain(ServerLevel level, BlockPos pos, BlockState state) {
        if (level.getBlockEntity(pos) instanceof TrackBlockEntity track) {
            clear(track);
        }
        level.scheduleTick(pos, state.getBlock(), 1);
        LOGGER.info(TAG + "the portal track at {} in {} waits for a track at"
                        + " the other end again", pos, level.dimension().location());
    }

    private static void clear(TrackBlockEntity track) {
        track.boundLocation = null;
        // Also removes the IPCreateTeleportersTrains tag, so an unbound track carries none of that
        // state.
        IPCreateTeleportersTrains.untag(track);
        track.setChanged();
    }

    private static BlockState straight(BlockState portalTrack) {
        // the straight shape along the portal track's axis
        Vec3 axis = portalTrack.getValue(TrackBlock.SHAPE).getAxes().getFirst();
        return portalTrack.setValue(TrackBlock.SHAPE,
                Math.abs(axis.x) > Math.abs(axis.z) ? TrackShape.XO : TrackShape.ZO);
    }
}
