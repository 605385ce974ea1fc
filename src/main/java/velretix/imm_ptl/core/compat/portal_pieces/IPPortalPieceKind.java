/*
 * Keeps the ranked registry of piece kinds, each with a predicate telling whether the block at a
 * cell faces a given side. register copies the list, rejects clashes, appends, sorts by descending
 * rank and publishes an immutable copy through a volatile field. at() therefore iterates without
 * locking and always sees a complete list, stopping at the first kind whose predicate accepts.
 */
package velretix.imm_ptl.core.compat.portal_pieces;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Every sort of block portal pieces can be made of.
 *
 * <p>Where several kinds face a portal at the same cell, the one with the
 * highest rank wins.
 */
public final class IPPortalPieceKind {
    
    /**
     * Matches nothing; returned where no registered kind does.
     */
    public static final IPPortalPieceKind NONE = new IPPortalPieceKind(
        "none", 0, (level, pos, blockState, farFaceSide) -> false
    );
    
    /**
     * Replaced whole on each registration and never mutated in place; writers are serialized by
     * the synchronized register. NONE is never added to it.
     */
    private static volatile List<IPPortalPieceKind> byRank = List.of();
    
    private final String id;
    private final int rank;
    private final Faces faces;
    
    private IPPortalPieceKind(String id, int rank, Faces faces) {
        this.id = id;
        this.rank = rank;
        this.faces = faces;
    }
    
    /**
     * Ids and ranks must be unique, and ranks must be above {@link #NONE}'s.
     */
    public static synchronized IPPortalPieceKind register(
        String id, int rank, Faces faces
    ) {
        List<IPPortalPieceKind> existing = new ArrayList<>(byRank);
        for (IPPortalPieceKind other : existing) {
            // Duplicate ids or ranks are rejected before the floor check, so either fault throws
            // and leaves the list untouched.
            if (other.rank == rank || other.id.equals(id)) {
                throw new IllegalArgumentException(
                    "portal piece kind " + id + " (rank " + rank +
                        ") clashes with " + other
                );
            }
        }
        // NONE has rank 0, so every registered kind has rank 1 or more.
        if (rank <= NONE.rank) {
            throw new IllegalArgumentException(
                "portal piece kind " + id + ": rank " + rank +
                    " must be above " + NONE.rank
            );
        }
        
        IPPortalPieceKind kind = new IPPortalPieceKind(id, rank, faces);
        List<IPPortalPieceKind> result = new ArrayList<>(existing);
        result.add(kind);
        // highest first, so a lookup meets the winning kind first
        result.sort(Comparator.<IPPortalPieceKind>comparingInt(k -> k.rank).reversed());
        byRank = List.copyOf(result);
        return kind;
    }
    
    public String id() {
        return id;
    }
    
    public int rank() {
        return rank;
    }
    
    /**
     * Strictly greater: with unique ranks, equality only happens between a kind and itself, or
     * NONE and NONE.
     */
    public boolean outranks(IPPortalPieceKind other) {
        return this.rank > other.rank;
    }
    
    /**
     * The highest-ranked kind whose piece at this cell faces the given side,
     * or {@link #NONE} for anything else, including unloaded space.
     */
    public static IPPortalPieceKind at(Level level, BlockPos pos, Direction farFaceSide) {
        // An unloaded cell reports NONE rather than loading or reading it. Because NONE's rank is
        // 0, outranked() is then false for any registered kind.
        if (!level.isLoaded(pos)) {
            return NONE;
        }
        
        BlockState blockState = level.getBlockState(pos);
        
        for (IPPortalPieceKind kind : byRank) {
            if (kind.faces.faces(level, pos, blockState, farFaceSide)) {
                return kind;
            }
        }
        
        return NONE;
    }
    
    /**
     * Whether the kind at the far cell outranks {@code mine}.
     */
    public static boolean outranked(
        Level farLevel, BlockPos farPos, Direction farFaceSide, IPPortalPieceKind mine
    ) {
        return at(farLevel, farPos, farFaceSide).outranks(mine);
    }
    
    @Override
    public String toString() {
        return id + "@" + rank;
    }
    
    @FunctionalInterface
    public interface Faces {
        boolean faces(Level level, BlockPos pos, BlockState blockState, Direction farFaceSide);
    }
}
