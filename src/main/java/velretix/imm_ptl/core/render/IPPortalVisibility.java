/*
 * Tracks per-portal keep-drawn deadlines in a concurrent map, and turns occlusion query results
 * into visible or hidden decisions without stalling: a pending query falls back to the last
 * frame's decision, and missing data counts as visible.
 */
package velretix.imm_ptl.core.render;

import org.jetbrains.annotations.Nullable;

/**
 * Portal visibility decisions from occlusion queries (see GlQueryObject).
 */
public final class IPPortalVisibility {
    /**
     * Portal id to the System.nanoTime deadline until which it counts as drawn.
     */
    private static final java.util.Map<java.util.UUID, Long> KEPT_DRAWN = new java.util.concurrent.ConcurrentHashMap<>();
    
    /**
     * Keeps the portal treated as drawn for the given number of milliseconds.
     */
    public static void keepDrawn(java.util.UUID portalId, long millis) {
        // A later call replaces the deadline, even with an earlier one.
        KEPT_DRAWN.put(portalId, System.nanoTime() + millis * 1_000_000L);
    }
    
    /**
     * Whether the portal is still within its keep-drawn time; an expired
     * entry is removed.
     */
    public static boolean isKeptDrawn(java.util.UUID portalId) {
        if (KEPT_DRAWN.isEmpty()) {
            return false;
        }
        Long until = KEPT_DRAWN.get(portalId);
        if (until == null) {
            return false;
        }
        if (System.nanoTime() > until) {
            // The two-argument remove deletes only this expired deadline, so one set meanwhile by
            // keepDrawn stays.
            KEPT_DRAWN.remove(portalId, until);
            return false;
        }
        return true;
    }
    
    public static boolean waitForQueries = false;
    
    private IPPortalVisibility() {
    }
    
    /**
     * Decides visibility from last frame's query without blocking. Visible
     * without a query.
     */
    public static boolean decideWithoutWaiting(@Nullable GlQueryObject lastFrameQuery, @Nullable Boolean lastFrameDecision) {
        if (lastFrameQuery == null) {
            return true;
        }
        // A negative result means not ready; 1 means visible, any other value hidden.
        int result = lastFrameQuery.tryFetchQueryResult();
        if (result < 0) {
            // result not ready, decide by last frame decision
            return lastFrameDecision == null || lastFrameDecision;
        }
        return result == 1;
    }
    
}
