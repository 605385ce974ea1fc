/*
 * Plain stand-in for an occlusion query: it keeps the result the portal renderer hands it (1 when
 * samples passed, 0 when none did); a query with no result yet answers -1.
 */
package velretix.imm_ptl.core.render;

public class GlQueryObject {
    private int result = -1;

    public void setResult(boolean samplesPassed) {
        result = samplesPassed ? 1 : 0;
    }

    /** Below 0 when not ready, 1 when samples passed, 0 when none did; never blocks. */
    public int tryFetchQueryResult() {
        return result;
    }
}
