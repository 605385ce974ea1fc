/*
 * Holds, per piece kind, the cells each scan found, keyed by dimension and then by cell, and
 * answers per-cell lookups on the client. set rebuilds the whole structure, copy-on-write, and
 * republishes it through the volatile field, so readers iterate a map nobody modifies afterwards.
 * half and halves clip a shape to the half of the unit cell lying toward a direction.
 */
package velretix.imm_ptl.core.compat.portal_pieces;

import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.shapes.BooleanOp;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * The pieces each kind's scan found, per dimension, and shape helpers for
 * them.
 */
public final class IPPortalPieceTargets {
    
    /**
     * One cell's worth of what a scan hands back: its outline, and the item
     * shown for it.
     */
    public record Piece(VoxelShape shape, Item item) {}
    
    /**
     * Per kind, highest rank first: the pieces found in each dimension.
     */
    private static volatile Map<IPPortalPieceKind, Map<ResourceKey<Level>, Map<BlockPos, Piece>>> pieces =
        Map.of();
    
    private IPPortalPieceTargets() {}
    
    public static void set(
        IPPortalPieceKind kind,
        Map<ResourceKey<Level>, Map<BlockPos, Piece>> found
    ) {
        // Copies the published map, so concurrent readers of the old one are unaffected; a kind
        // set again replaces its previous results whole.
        Map<IPPortalPieceKind, Map<ResourceKey<Level>, Map<BlockPos, Piece>>> next =
            new HashMap<>(pieces);
        next.put(kind, found);
        
        // highest rank first, so a lookup returns the winning kind's piece
        Map<IPPortalPieceKind, Map<ResourceKey<Level>, Map<BlockPos, Piece>>> sorted =
            new LinkedHashMap<>();
        next.keySet().stream()
            .sorted(Comparator.comparingInt(IPPortalPieceKind::rank).reversed())
            .forEach(k -> sorted.put(k, next.get(k)));
        // A new LinkedHashMap keeps the descending-rank order for at().
        pieces = sorted;
    }
    
    @Nullable
    public static Piece at(BlockGetter blockGetter, BlockPos blockPos) {
        // pieces are only known on the client
        if (blockGetter instanceof Level level && level.isClientSide()) {
            // Kinds are visited highest rank first, so the highest-ranked kind with a piece at
            // this cell wins. The result is null when none has one, or when the getter is not a
            // client level.
            for (var byDimension : pieces.values()) {
                Map<BlockPos, Piece> cells = byDimension.get(level.dimension());
                Piece pieceAt = cells != null ? cells.get(blockPos) : null;
                if (pieceAt != null) {
                    return pieceAt;
                }
            }
        }
        return null;
    }
    
    /**
     * The part of {@code whole} in the half of the cell toward
     * {@code towardPlayer}.
     */
    public static VoxelShape half(VoxelShape whole, Direction towardPlayer) {
        // Axis ordinals run X=0, Y=1, Z=2. EAST keeps the box (0.5,0,0) to (1,1,1), while WEST
        // keeps (0,0,0) to (0.5,1,1).
        double[] lo = new double[]{0, 0, 0};
        double[] hi = new double[]{1, 1, 1};
        int axis = towardPlayer.getAxis().ordinal();
        if (towardPlayer.getAxisDirection() == Direction.AxisDirection.POSITIVE) {
            lo[axis] = 0.5;
        }
        else {
            hi[axis] = 0.5;
        }
        // Intersects with the half box; optimize() simplifies the resulting shape.
        return Shapes.join(
            whole, Shapes.box(lo[0], lo[1], lo[2], hi[0], hi[1], hi[2]),
            BooleanOp.AND
        ).optimize();
    }
    
    /**
     * {@link #half} for each direction, indexed by the direction's ordinal.
     */
    public static VoxelShape[] halves(Function<Direction, VoxelShape> along) {
        // Six slots, one per Direction, each clipped toward its own direction.
        VoxelShape[] out = new VoxelShape[6];
        for (Direction direction : Direction.values()) {
            out[direction.ordinal()] = half(along.apply(direction), direction);
        }
        return out;
    }
}
