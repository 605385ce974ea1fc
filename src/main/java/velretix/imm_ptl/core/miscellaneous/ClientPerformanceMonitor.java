/*
 * Counts the client's frames per second over the last seconds, from the frames the portal renderer
 * reports.
 */
package velretix.imm_ptl.core.miscellaneous;

import java.util.ArrayDeque;
import java.util.Deque;

public final class ClientPerformanceMonitor {
    private static final int SECONDS_KEPT = 10;
    /** Frames counted in each finished second, newest first. */
    private static final Deque<Integer> SECONDS = new ArrayDeque<>();
    private static long secondStartNanos = 0;
    private static int framesThisSecond = 0;

    private ClientPerformanceMonitor() {
    }

    /** Called once a frame. */
    public static void onFrame(long nowNanos) {
        if (secondStartNanos == 0) {
            secondStartNanos = nowNanos;
        }
        while (nowNanos - secondStartNanos >= 1_000_000_000L) {
            SECONDS.addFirst(framesThisSecond);
            if (SECONDS.size() > SECONDS_KEPT) {
                SECONDS.removeLast();
            }
            framesThisSecond = 0;
            secondStartNanos += 1_000_000_000L;
        }
        framesThisSecond++;
    }

    /** The slowest finished second of those kept; 60 before any second has finished. */
    public static int getMinimumFps() {
        return SECONDS.stream().mapToInt(Integer::intValue).min().orElse(60);
    }

    /** The fastest of the last n finished seconds; 60 before any second has finished. */
    public static int getHighestFpsOfLast(int seconds) {
        return SECONDS.stream().limit(seconds).mapToInt(Integer::intValue).max().orElse(60);
    }
}
