/*
 * Decides whether a block face, on the world grid or on a rigid carrier's grid, lies against a
 * portal, and works out where the opening sits on both sides of it. Callers build a Face with
 * face() and pass it to opening(). opening() rejects portals that are removed, not cell-for-cell,
 * carried by another carrier, misaligned, or too far from the face. far() then carries the opening
 * through the portal and probes up to two far cells, handing each one to a caller-supplied
 * FarBlock until one matches. Tolerances widen only in the plane gap when the portal is
 * ship-mounted.
 */
package velretix.imm_ptl.core.compat.portal_pieces;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModList;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3f;
import org.joml.Quaternionf;

import velretix.imm_ptl.core.compat.ship_portals.IPShipPortals;
import velretix.imm_ptl.core.portal.Portal;
import velretix.imm_ptl.core.portal.PortalPlaceholderBlock;

/**
 * The shared geometry every portal piece builds on: does it face a portal
 * (directly, or one rigid carrier away) and, if so, where the opening is.
 */
public final class IPPortalFaces {

    /** How far a face may lie off a portal plane and still count as on it. */
    public static final double PLANE_EPSILON = 0.001;
    
    /** Minimum alignment between a face and a portal normal. */
    public static final double SHIP_COS = 0.999;
    
    /** Plane tolerance when a ship is involved. */
    public static final double SHIP_GAP = 0.05;
    
    /**
     * Whether the Sable mod is loaded.
     */
    public static final boolean SABLE = ModList.get().isLoaded("sable");
    
    /**
     * Static helpers only; never instantiated.
     */
    private IPPortalFaces() {}
    
    /**
     * A placeholder whose axis matches the side a piece sits against, ie the
     * piece faces a portal.
     */
    public static boolean facesPortalBlock(BlockState neighbour, Direction side) {
        // Only the axis is compared, so UP and DOWN both match a Y-axis placeholder, and likewise
        // for each pair of opposite sides.
        return neighbour.getBlock() == PortalPlaceholderBlock.instance &&
            neighbour.getValue(PortalPlaceholderBlock.AXIS) == side.getAxis();
    }
    
    /**
     * {@code inShip} is the carrier the piece stands on (null = the world);
     * the portal must be carried by the same one.
     */
    public static boolean onOwnSide(Portal portal, @Nullable IPPortalFrame inShip) {
        // Objects.equals makes the null case match: a piece in the world fits only a portal with
        // no own-side carrier, and a piece on a carrier fits only a portal whose own-side carrier
        // id equals that carrier's.
        return Objects.equals(
            inShip == null ? null : inShip.ship(),
            IPShipPortals.ownSideCarrier(portal)
        );
    }
    
    /**
     * A face of a grid cell: its normal in the grid, and its centre, normal
     * and cell size in the world.
     */
    public record Face(Vec3 localNormal, Vec3 centre, Vec3 normal, double scale) {
        /** A box of this face's own size in front of it. */
        public AABB search() {
            // The box runs from the face centre one cell (scale world units) along the world
            // normal, then grows a quarter cell each way. For example, scale 1, centre (0.5,1,0.5)
            // and normal up give (0.25,0.75,0.25) to (0.75,2.25,0.75).
            return new AABB(centre, centre.add(normal.scale(scale)))
                .inflate(0.25 * scale);
        }
    }
    
    /**
     * For blockPos (3,4,5) and side EAST, onGrid is (1,0,0) and localCentre is (4.0,4.5,5.5). With
     * a carrier, both the centre and the direction are mapped to world, and the direction is
     * normalized so that dot products with the portal normal read as cosines.
     */
    public static Face face(
        @Nullable IPPortalFrame inShip, BlockPos blockPos, Direction side
    ) {
        Vec3 onGrid = Vec3.atLowerCornerOf(side.getNormal());
        Vec3 localCentre = Vec3.atCenterOf(blockPos).add(onGrid.scale(0.5));
        
        return new Face(
            onGrid,
            inShip == null ? localCentre : inShip.toWorld(localCentre),
            inShip == null ? onGrid : inShip.toWorldDirection(onGrid).normalize(),
            inShip == null ? 1 : inShip.scale()
        );
    }
    
    /**
     * A piece's face lined up with a portal: {@code gap} grid cells in
     * front of it along its normal, meeting the portal's plane at
     * {@code onPlane}, going {@code farDir} on the far side.
     */
    public record Opening(
        Portal portal,
        Level farLevel,
        Vec3 onPlane,
        double gap,
        Vec3 farOnPlane,
        Vec3 farDir,
        double cos,
        double slack
    ) {}
    
    /**
     * @param plane the point on the opening plane, in the far frame's grid
     *              (or the world when there is no far frame).
     */
    @FunctionalInterface
    public interface FarBlock<T> {
        @Nullable
        T match(
            @Nullable IPPortalFrame farInShip,
            BlockPos farPos, Direction farFaceSide, double farGap, Vec3 plane
        );
    }
    
    /**
     * Whether one grid cell on this side maps to exactly one cell on the far
     * side.
     */
    public static boolean blockForBlock(Portal portal, double myScale) {
        // Compares portal scale times this side's cell size against
        // IPShipPortals.sideScale(portal, false), to within 1e-4. For example, portal scale 2,
        // myScale 1 and far side scale 2 give 2*1/2 = 1, which passes.
        return Math.abs(portal.getScale() * myScale / IPShipPortals.sideScale(portal, false) - 1) <= 1.0e-4;
    }
    
    @Nullable
    public static Opening opening(
        Portal portal, @Nullable IPPortalFrame inShip, Face face
    ) {
        // Converts world distances into grid cells below; a piece in the world uses 1.
        double myScale = inShip == null ? 1 : inShip.scale();
        if (
            portal.isRemoved()
                || !blockForBlock(portal, myScale)
                || !onOwnSide(portal, inShip)
        ) {
            return null;
        }
        
        // With no destination level there is nothing to map onto, so there is no opening.
        Level farLevel = portal.getDestWorld();
        if (farLevel == null) {
            return null;
        }
        
        boolean ship = IPShipPortals.isShipMounted(portal);
        // As the constants stand, both branches give a cos of 0.999; only the plane slack differs,
        // 0.05 with a ship versus 0.001 without.
        double cos = ship ? SHIP_COS : 1 - PLANE_EPSILON;
        double slack = ship ? SHIP_GAP : PLANE_EPSILON;
        
        Vec3 normal = portal.getNormal();
        // the face must point against the portal's normal
        if (normal.dot(face.normal()) > -cos) {
            return null;
        }
        
        // distance to the plane in grid cells
        double gap = portal.getDistanceToPlane(face.centre()) / myScale;
        // the face must lie on the plane or less than a cell in front of it
        if (gap < -slack || gap >= 1 - PLANE_EPSILON) {
            return null;
        }
        
        // Steps back from the face centre to the plane along the portal normal. For example, a
        // normal of +x, centre (5,1,1) and a gap of 0.3 cells at scale 1 give (4.7,1,1). The small
        // box test then drops faces that lie on the plane but beside the portal's shape.
        Vec3 onPlane = face.centre().subtract(normal.scale(gap * myScale));
        if(!portal.getPortalShape().isBoxInPortalProjection(
            portal.getThisSideState(),
            AABB.ofSize(onPlane, 0.1, 0.1, 0.1)
        )){
            return null;
        }
        
        // cos and slack are carried along so that farIn checks the far grid with the same
        // tolerances as this side. farDir is the world face normal passed through
        // transformLocalVecNonScale.
        return new Opening(
            portal, farLevel, onPlane, gap,
            portal.transformPoint(onPlane),
            portal.transformLocalVecNonScale(face.normal()),
            cos, slack
        );
    }
    
    /**
     * The piece on the far side of the opening: reach up to two cells
     * through it, from where the opening plane meets the far grid.
     */
    @Nullable
    public static <T> T far(Opening opening, FarBlock<T> match) {
        // Null when the destination side has no carrier.
        UUID farShip = IPShipPortals.farSideCarrier(opening.portal);
        
        if (farShip == null) {
            // no far carrier: the far side is the world itself
            return farIn(opening, null, match);
        }
        
        // A carried far side can only be resolved through the sublevel mod; without it there is no
        // result.
        if (!SABLE) {
            return null;
        }
        
        // The box reaches 1.5 along farDir from the far plane point and is padded by 1, so it
        // covers both probes in farIn.
        AABB around = new AABB(
            opening.farOnPlane, opening.farOnPlane.add(opening.farDir.scale(1.5))
        ).inflate(1);
        
        // Only frames with the matching carrier id are tried, and the first non-null match wins.
        for (IPPortalFrame ship : IPPortalShipFrames.shipsTouching(opening.farLevel, around)) {
            if (ship.ship().equals(farShip)) {
                T result = farIn(opening, ship, match);
                if (result != null) {
                    return result;
                }
            }
        }
        
        return null;
    }
    
    /**
     * Expresses the outflow in the far grid (a frame's or the world's), snaps it to the nearest
     * axis, requires that axis to be within cos, then probes the cells 0.5 and 1.5 along it from
     * the plane point.
     */
    @Nullable
    private static <T> T farIn(
        Opening opening, @Nullable IPPortalFrame farInShip, FarBlock<T> match
    ) {
        // the outflow in the far grid
        Vec3 farDir = farInShip == null
            ? opening.farDir :
            farInShip.toLocalDirection(opening.farDir).normalize();
        Vec3 farOnPlane = farInShip == null
            ? opening.farOnPlane :
            farInShip.toLocal(opening.farOnPlane);
        Direction farFaceSide = Direction.getNearest(farDir.x, farDir.y, farDir.z);
        Vec3 farNormal = Vec3.atLowerCornerOf(farFaceSide.getNormal());
        
        if (farNormal.dot(farDir) < opening.cos) {
            return null;
        }
        
        for (double reach : new double[]{0.5, 1.5}) {
            BlockPos farPos = BlockPos.containing(farOnPlane.add(farNormal.scale(reach)));
            
            // farGap measures from the plane to the cell's near face. For example, farOnPlane
            // y=64.3 with farNormal up: reach 0.5 gives cell 64, whose near face at 64.0 yields
            // -0.3, rejected unless slack ≥ 0.3; reach 1.5 gives cell 65, whose face at 65.0
            // yields 0.7, accepted.
            double farGap = Vec3.atCenterOf(farPos)
                .subtract(farNormal.scale(0.5))
                .subtract(farOnPlane)
                .dot(farNormal);
            
            // The same window opening() uses on this side: from -slack up to, but not including,
            // 0.999 cells.
            if (
                !(farGap >= -opening.slack && farGap < 1 - PLANE_EPSILON)
            ) {
                continue;
            }
            
            // A carried far cell must belong to that frame, or it is skipped.
            if (farInShip != null && !farInShip.holds(opening.farLevel, farPos)) {
                continue;
            }
            
            // The nearer cell is tried first, and the first non-null match is returned.
            T v = match.match(farInShip, farPos, farFaceSide, farGap, farOnPlane);
            if (v != null) return v;
        }
        
        return null;
    }
    
    /**
     * Rounds the rotation's matrix entries to whole numbers, giving an exact
     * quarter-turn rotation.
     */
    public static Quaternionf snap(Quaternionf q) {
        // Rounds each of the nine matrix entries to -1, 0 or 1 and rebuilds the quaternion. For
        // example, a 89.9° turn about y has entries of about 0.0017 and 0.99999, which round to an
        // exact 90°. The result is a rotation only when every entry already lies near one of those
        // values.
        Matrix3f m = new Matrix3f().rotation(q);
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                m.set(i, j, Math.round(m.get(i, j)));
            }
        }
        return new Quaternionf().setFromNormalized(m);
    }
}
