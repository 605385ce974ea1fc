/*
 * Drives the client-side search for blocks facing portals. Block changes set static dirty flags,
 * and a search runs every tenth client tick and also before rendering whenever something is dirty.
 * Each search takes a fresh Scan from every registered Scanner and walks every portal entity in
 * every loaded client world. For each portal side it builds a Side and feeds the in-bounds,
 * on-plane placeholder cells facing the portal to each Scan that wants that side, then calls
 * finish on all scans. Side.far maps a cell through the portal to the matching far placeholder.
 */
package velretix.imm_ptl.core.compat.portal_pieces;

import dev.ryanhcode.sable.sublevel.ClientSubLevel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaternionf;
import org.joml.Vector3f;

import velretix.imm_ptl.core.ClientWorldLoader;
import velretix.imm_ptl.core.IPGlobal;
import velretix.imm_ptl.core.compat.ship_portals.IPShipPortals;
import velretix.imm_ptl.core.portal.Portal;
import velretix.imm_ptl.core.portal.PortalPlaceholderBlock;

/**
 * The walk portal pieces share: the cells facing a portal, and where each of
 * them lands.
 *
 * <p>A cell which <b>faces</b> a portal is handed to the scans; a cell's
 * {@link FarCell place in the world beyond} is found through the portal.
 *
 * <p>Which blocks <b>are</b> the piece is not this walk's business: each
 * scanner decides, so this is the search a scanner runs.
 */
public final class IPPortalPieceWalk {
    
    /** Ticks between periodic searches. */
    private static final int SCAN_TICKS = 10;

    /**
     * The most cells one portal side is walked over.
     */
    private static final int MAX_CELLS = 8712;
    
    /**
     * Incremented on every client tick. After it wraps to negative values, multiples of ten still
     * leave remainder 0, so the tenth-tick rhythm holds.
     */
    private static int tick;
    
    /**
     * Set by onBlockChanged and cleared at the start of each search.
     */
    private static boolean changed;
    /**
     * Whether any relevant change since the last search carried update
     * flag 8.
     */
    private static boolean changedImportant;
    
    /**
     * Plain list appended by register; its order is the order scans are created, asked and
     * finished.
     */
    private static final List<Scanner> SCANNERS = new ArrayList<>();
    
    private IPPortalPieceWalk() {}
    
    /**
     * One portal, as the scanner sees it: a direction toward the portal, a way
     * to be lifted through it, and pieces facing it there.
     */
    public record Side(
        ClientLevel world,
        Portal portal,
        // where a cell in world stands: the ground when null, else a rigid sublevel
        @Nullable IPPortalFrame frame,
        // the grid direction of the portal's normal
        Direction front,
        // the destination world, null when not loaded
        @Nullable ClientLevel farWorld,
        // the far side's carrier, or null
        @Nullable UUID farShip,
        // rotation from this grid to the far world
        Quaternionf toFarWorld
    ) {
        /**
         * A cell in world, carried through the portal, lands on the far
         * side: null when the far dimension is not loaded, the carrier
         * there is not found, or no facing portal block is there.
         */
        @Nullable
        public FarCell far(Vec3 worldCentre) {
            // Without the destination world loaded there is nothing to look in.
            if (farWorld == null) {
                return null;
            }
            
            // The cell centre in the far world's coordinates.
            Vec3 far = portal.transformPoint(worldCentre);
            
            if (farShip == null) {
                return farIn(null, far);
            }
            
            if (!IPPortalFaces.SABLE) {
                return null;
            }
            
            // Only carriers whose boxes touch a 2-cell cube around the far point are tried, and
            // the first one yielding a facing placeholder wins.
            AABB around = AABB.ofSize(far, 2, 2, 2);
            for (IPPortalFrame ship : IPPortalShipFrames.shipsTouching(farWorld, around)) {
                if (!ship.ship().equals(farShip)) {
                    continue;
                }
                FarCell found = farIn(ship, far);
                if (found != null) {
                    return found;
                }
            }
            return null;
        }
        
        @Nullable
        private FarCell farIn(@Nullable IPPortalFrame farFarInShip, Vec3 farFar) {
            // The cell is taken in the far frame's grid when there is one, and must be owned by
            // that frame.
            BlockPos cell = BlockPos.containing(
                farFarInShip == null ? farFar : farFarInShip.toLocal(farFar)
            );
            if (farFarInShip != null && !farFarInShip.holds(farWorld, cell)) {
                return null;
            }
            
            // The turn from this grid to the far grid: toFarWorld, preceded by the inverse of the
            // far frame's rotation (the conjugate of a unit quaternion). It is snapped so that
            // rotating an axis vector lands exactly on an axis.
            Quaternionf turn = IPPortalFaces.snap(
                farFarInShip == null
                    ? new Quaternionf(toFarWorld)
                    : new Quaternionf(farFarInShip.rotation()).conjugate().mul(toFarWorld)
            );
            // front follows the portal normal, so behind points back into the portal. For example,
            // front NORTH with an identity turn gives farOut SOUTH and end() at cell.south().
            Direction behind = front.getOpposite();
            Vector3f out = turn.transform(
                new Vector3f(behind.getStepX(), behind.getStepY(), behind.getStepZ())
            );
            Direction farOut = Direction.getNearest(out.x, out.y, out.z);
            // Only the placeholder's axis is tested, so a far placeholder lying along either sign
            // of farOut's axis qualifies.
            return IPPortalFaces.facesPortalBlock(farWorld.getBlockState(cell), farOut)
                ? new FarCell(farWorld, farFarInShip, cell.immutable(), farOut, turn)
                : null;
        }
        
        @Nullable
        public IPPortalFrame frame() {
            return frame;
        }
        
        @Nullable
        public ClientLevel farWorld() {
            return farWorld;
        }
        
        @Nullable
        public UUID farShip() {
            return farShip;
        }
    }
    
    /**
     * The portal block a cell lands on beyond the portal, and the side
     * facing out of it.
     */
    public record FarCell(
        ClientLevel world, @Nullable IPPortalFrame frame, BlockPos cell, Direction out, Quaternionf turn
    ) {
        /** The cell beyond its out side. */
        public BlockPos end() {
            return cell.relative(out);
        }
        
        public Quaternionf turn() {
            // Returns a copy, so callers may mutate the quaternion without changing the record.
            return new Quaternionf(turn);
        }
        
        @Nullable
        public IPPortalFrame frame() {
            return frame;
        }
    }
    
    /**
     * One series' share of the walk: a fresh scan for every search, and
     * notice of block changes.
     */
    public interface Scanner {
        /** A fresh search. */
        Scan newScan();
        
        /**
         * Whether a change involving this block could concern this series'
         * pieces.
         */
        default boolean matters(BlockState blockState) {
            return false;
        }
        
        /**
         * Called for every block change the walk is told of.
         */
        default void onBlockChanged(Level level, BlockPos blockPos, BlockState oldState, BlockState newState) {}
    }
    
    public interface Scan {
        /** Whether this scan wants the cells of this side. */
        boolean wants(Side side);
        
        /** A cell facing the portal, and its centre in the world. */
        void cell(Side side, BlockPos cell, Vec3 centre);
        
        /**
         * Called once every portal is walked. {@code important} when a
         * relevant change carried update flag 8.
         */
        void finish(Collection<ClientLevel> worlds, boolean important);
    }
    
    public static void register(Scanner scanner) {
        SCANNERS.add(scanner);
    }
    
    /**
     * Marks a search as due when a change could concern a portal piece, and
     * tells every scanner.
     */
    public static void onBlockChanged(
        Level level, BlockPos blockPos,
        @Nullable BlockState oldState, @Nullable BlockState newState, int flags
    ) {
        // Null states become air, so the tests below and every scanner always receive real states.
        if (oldState == null) {
            oldState = Blocks.AIR.defaultBlockState();
        }
        if (newState == null) {
            newState = Blocks.AIR.defaultBlockState();
        }
        if (SCANNERS.isEmpty()) {
            return;
        }
        // Either side could have been the piece, and either could be removed
        // from its portal just now.
        if (
            oldState.hasBlockEntity()
                || newState.hasBlockEntity()
                || oldState.getBlock() == PortalPlaceholderBlock.instance
                || newState.getBlock() == PortalPlaceholderBlock.instance
                || matters(oldState)
                || matters(newState)
        ) {
            // The important flag is OR-ed in, so one flagged change keeps it set until the next
            // search clears it.
            changed = true;
            changedImportant |= (flags & 8) != 0;
        }
        // Every scanner is told of every change, whether or not it set the dirty flag.
        for (Scanner scanner : SCANNERS) {
            scanner.onBlockChanged(level, blockPos, oldState, newState);
        }
    }
    
    /**
     * Whether a change here could concern any scanner.
     */
    private static boolean matters(BlockState blockState) {
        for (Scanner scanner : SCANNERS) {
            if (scanner.matters(blockState)) {
                return true;
            }
        }
        return false;
    }
    
    public static void onClientTick(IPGlobal.PostClientTickEvent event) {
        // The periodic search passes on any pending changedImportant before search clears it.
        if (++tick % SCAN_TICKS == 0) {
            search(changedImportant);
        }
    }
    
    /**
     * Searches before the frame when something changed.
     */
    public static void onPreGameRender(IPGlobal.PreGameRenderEvent event) {
        // At most one dirty-driven search happens per frame, because search resets both flags.
        if (changed) {
            search(changedImportant);
        }
    }
    
    private static void search(boolean important) {
        // This returns before the flags are cleared, so changes stay pending until worlds are
        // initialized.
        if (SCANNERS.isEmpty() || !ClientWorldLoader.getIsInitialized()) {
            return;
        }
        
        changed = false;
        changedImportant = false;
        
        // Worlds are keyed by dimension so that Side can look up each portal's destination world.
        Map<ResourceKey<Level>, ClientLevel> worlds = new HashMap<>();
        for (ClientLevel level : ClientWorldLoader.getClientWorlds()) {
            worlds.put(level.dimension(), level);
        }
        // New Scans for each search, so no scan state carries over from the previous one.
        List<Scan> scans = SCANNERS.stream().map(Scanner::newScan).toList();
        
        for (ClientLevel world : worlds.values()) {
            for (Entity entity : world.entitiesForRendering()) {
                if (entity instanceof Portal portal) {
                    walk(world, portal, worlds, scans);
                }
            }
        }
        
        for (Scan scan : scans) {
            scan.finish(worlds.values(), important);
        }
    }
    
    private static void walk(
        ClientLevel world, Portal portal, Map<ResourceKey<Level>, ClientLevel> worlds, List<Scan> scans
    ) {
        // Skips portals that are removed, not teleportable, or not cell-for-cell at this side's
        // scale.
        if (
            portal.isRemoved() || !portal.isTeleportable()
                || !IPPortalFaces.blockForBlock(
                portal, IPShipPortals.sideScale(portal, true)
            )
        ) {
            return;
        }
        
        UUID ship = IPShipPortals.ownSideCarrier(portal);
        
        if (ship == null) {
            // The box is shrunk slightly so a face exactly on a cell boundary does not pull in the
            // next cell. For example, maxX 5.0 becomes 4.999, which lands in cell 4 instead of 5.
            walkFrame(world, portal, null, portal.getBoundingBox().deflate(0.001), worlds, scans);
        }
        else if (IPPortalFaces.SABLE) {
            // Every loaded frame of the portal's own carrier near the portal is walked, each over
            // bounds in its own grid.
            for (IPPortalFrame frame : IPPortalShipFrames.shipsTouching(
                world, portal.getBoundingBox().inflate(1)
            )) {
                if (frame.ship().equals(ship)) {
                    walkFrame(world, portal, frame, plotBounds(portal, frame), worlds, scans);
                }
            }
        }
    }
    
    /**
     * The box around the portal's corners in the ship's grid, padded by half
     * a cell.
     */
    private static AABB plotBounds(Portal portal, IPPortalFrame frame) {
        // Bit 0 of i picks the sign of the half-width and bit 1 the sign of the half-height, so i
        // = 0 to 3 visits all four corners. Their local images are merged into one box and padded.
        Vec3 w = portal.getAxisW().scale(portal.getWidth() / 2);
        Vec3 h = portal.getAxisH().scale(portal.getHeight() / 2);
        Vec3 at = portal.getOriginPos();
        
        AABB plot = null;
        for (int i = 0; i < 4; i++) {
            Vec3 corner = frame.toLocal(at
                .add((i & 1) == 0 ? w : w.reverse())
                .add((i & 2) == 0 ? h : h.reverse()));
            AABB box = new AABB(corner, corner);
            plot = plot == null ? box : plot.minmax(box);
        }
        return plot.inflate(0.5);
    }
    
    /** Where the client draws a grid-local point of this frame. */
    private static Vec3 drawnAt(IPPortalFrame frame, Vec3 local) {
        // A client sublevel is placed by its render pose, so distances match where the cell is
        // drawn; any other frame uses toWorld.
        if (
            frame instanceof IPPortalShipFrames.ShipFrame shipFrame
                && shipFrame.subLevel() instanceof ClientSubLevel client
        ) {
            return client.renderPose().transformPosition(local);
        }
        return frame.toWorld(local);
    }
    
    private static void walkFrame(
        ClientLevel world, Portal portal, @Nullable IPPortalFrame frame, AABB cells,
        Map<ResourceKey<Level>, ClientLevel> worlds, List<Scan> scans
    ) {
        boolean ship = IPShipPortals.isShipMounted(portal);
        // in the frame's grid for a ship
        Vec3 normal = frame == null
            ? portal.getNormal()
            : frame.toLocalDirection(portal.getNormal()).normalize();
        // front is the grid axis nearest the normal. The test below drops portals tilted more than
        // the cos (0.999) tolerance from it.
        Direction front = Direction.getNearest(normal.x, normal.y, normal.z);
        
        if (
            Vec3.atLowerCornerOf(front.getNormal()).dot(normal)
                < (ship ? IPPortalFaces.SHIP_COS : 1 - IPPortalFaces.PLANE_EPSILON)
        ) {
            return;
        }
        
        // Multiplying on the right means a frame-local vector is first turned into world, then
        // through the portal.
        Quaternionf toFarWorld = portal.getRotationD().toMcQuaternion();
        if (frame != null) {
            // ship frame to world
            toFarWorld.mul(frame.rotation());
        }
        
        Side side = new Side(
            world, portal, frame, front,
            worlds.get(portal.getDestDim()),
            IPShipPortals.farSideCarrier(portal), toFarWorld
        );
        
        // Sides that no scan wants are skipped, before any cell is walked.
        List<Scan> wanting = scans.stream().filter(scan -> scan.wants(side)).toList();
        
        // Bounds are inclusive. For example, a box from 2.0 to 5.999 covers cells 2 to 5, four per
        // axis, and the count is taken in long so a huge box cannot overflow.
        BlockPos min = BlockPos.containing(cells.minX, cells.minY, cells.minZ);
        BlockPos max = BlockPos.containing(cells.maxX, cells.maxY, cells.maxZ);
        // A huge portal must never be allowed to take forever.
        if (wanting.isEmpty() || (long) (max.getX() - min.getX() + 1)
            * (max.getY() - min.getY() + 1) * (max.getZ() - min.getZ() + 1) > MAX_CELLS) {
            // An oversized side is skipped entirely; it is never walked in part.
            return;
        }
        
        // planeSlack is in world units: 0.001 for portals that are not ship-mounted, and 0.05
        // times the cell size for ship-mounted ones.
        double unit = frame == null ? 1 : frame.scale();
        // don't consider piece far from portal plane
        double planeSlack = (ship ? IPPortalFaces.SHIP_GAP : IPPortalFaces.PLANE_EPSILON) * unit;
        
        // BlockPos.betweenClosed reuses one mutable position, so a Scan that keeps a cell must
        // copy it.
        for (BlockPos cell : BlockPos.betweenClosed(min, max)) {
            // Cells the carrier does not own are skipped.
            if (frame != null && !frame.holds(world, cell)) {
                continue;
            }
            
            Vec3 centre = Vec3.atCenterOf(cell);
            Vec3 worldCentre = frame == null ? centre : drawnAt(frame, centre);
            double distance = portal.getDistanceToPlane(worldCentre);
            
            // only cells centred on the portal plane
            if (Math.abs(distance) > planeSlack) {
                continue;
            }
            
            // The placeholder's axis must match front.
            if (!IPPortalFaces.facesPortalBlock(world.getBlockState(cell), front)) {
                continue;
            }
            
            // Every wanting scan gets each qualifying cell along with its world centre, which is
            // the drawn position for client sublevels.
            for (Scan scan : wanting) {
                scan.cell(side, cell, worldCentre);
            }
        }
    }
}
