/*
 * Measures each frame's length and keeps a step from 0 to 7 that decides which portal views
 * render. onFrameStart runs once per frame: it records the frame interval in a ring buffer and
 * takes the median over the last 1.5 seconds. It compares that median frame rate with the
 * configured target and moves the step up or down, waiting between changes and backing off
 * restores that fail. During rendering, push and pop must be called in matched pairs around each
 * portal view. They keep a stack of screen rectangles and drop or simplify flags, which
 * dropsCurrent and simplifiesCurrent read for the innermost view.
 */
package velretix.imm_ptl.core.render;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Vector4f;
import org.slf4j.Logger;

import velretix.imm_ptl.core.CHelper;
import velretix.imm_ptl.core.compat.IPVistaFeeds;
import velretix.imm_ptl.core.miscellaneous.ClientPerformanceMonitor;
import velretix.imm_ptl.core.platform_specific.IPConfig;
import velretix.imm_ptl.core.portal.Portal;
import velretix.imm_ptl.core.portal.shape.RectangularPortalShape;
import velretix.imm_ptl.core.render.context_management.PortalRendering;

/**
 * Keeps the frame rate near the configured target by stepping down portal
 * views: views whose screen fraction is below the current step's floor are
 * dropped, small direct views may be drawn simplified
 * ({@link IPViewGuard#simplifiesCurrent()}), and the final step renders only
 * nearby portals. Steps are added one at a time while the frame rate is below
 * the target and removed one at a time once it recovers, each removal waiting
 * a delay that starts at two seconds and doubles up to thirty when a removal
 * has to be undone. While {@link IPVistaFeeds} asks for it, every view is
 * dropped.
 */
public final class IPViewGuard {
    
    private static final Logger LOGGER = LogUtils.getLogger();
    
    // Step 7 renders only nearby portal views; steps 1 through 6 drop or
    // simplify small views.
    private static final int MAX_LEVEL = 6;
    private static final int NEARBY_ONLY = 7;
    /**
     * The count is views drawn plus views dropped last frame, so dropping views does not hide the
     * load; it must be more than 10, so 11 or more.
     */
    private static final int NEARBY_ONLY_MIN_VIEWS = 10;
    private static final int NEARBY_ONLY_BELOW_FPS = 8;
    // The fastest second in this many seconds must be below
    // NEARBY_ONLY_BELOW_FPS to enter the nearby only step; the slowest second
    // must be above NEARBY_ONLY_LEAVE_ABOVE_FPS to leave it.
    private static final int NEARBY_ONLY_SECONDS = 3;
    private static final int NEARBY_ONLY_LEAVE_ABOVE_FPS = 15;
    // A view survives while its screen fraction is at or above the floor of
    // the current step; nested views use NESTED_MIN_AREA, direct views
    // DIRECT_MIN_AREA. Level 0 keeps everything; steps 1 and 4 only simplify.
    private static final double[] NESTED_MIN_AREA = {
        0.0, 0.0, 0.02, 0.1, 0.1,
        Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY
    };
    /**
     * Direct views are dropped only at steps 6 and 7, and only when they cover less than a quarter
     * of a percent of the screen.
     */
    private static final double[] DIRECT_MIN_AREA = { 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 2.5e-3, 2.5e-3 };
    // Direct views under these screen fractions are drawn simplified when
    // simpleViews allows it.
    private static final double[] DIRECT_SIMPLE_AREA = { 0.0, 0.02, 0.02, 0.02, 0.1, 0.1, 0.1, 0.1 };
    
    // Whether views may be drawn simplified; false until the supplier is
    // replaced.
    public static BooleanSupplier simpleViews = () -> false;
    
    // Fractions of the target: below the first a step is added, from the
    // second on a step is removed.
    private static final double DROP_BELOW = 0.9;
    /**
     * With a target of 60, a step is added below 54 fps and removed at 58.2 fps or above; between
     * those two rates the step is left alone.
     */
    private static final double RESTORE_FROM = 0.97;
    // The median frame time is taken over the frames of this window, at most
    // WINDOW_FRAMES of them.
    private static final long WINDOW_NANOS = (long) (1.5e9);
    /**
     * Sets the capacity of the ring buffer; above about 683 fps, 1024 frames span less than 1.5
     * seconds, so the frame count rather than the time bounds the window.
     */
    private static final int WINDOW_FRAMES = 1024;
    // Frames longer than this are treated as hitches and start a settle
    // period, as does a newly entered world.
    private static final double HITCH_SECONDS = 0.25;
    private static final long SETTLE_NANOS = 3_000_000_000L;
    // After a restore, a step up waits this long before judging the frame rate.
    private static final long RESTORE_GRACE_NANOS = 2_000_000_000L;
    // Minimum time between two added steps.
    private static final long STEP_NANOS = 750_000_000L;
    /**
     * The restore delay starts here, doubles when a step up follows a restore too closely, and is
     * capped at MAX_RESTORE_DELAY_NANOS: 2, 4, 8, 16, then 30 seconds, since 32 exceeds the cap.
     */
    private static final long FIRST_RESTORE_DELAY_NANOS = 2_000_000_000L;
    private static final long MAX_RESTORE_DELAY_NANOS = 30_000_000_000L;
    private static final long FAILED_RESTORE_NANOS = 2_000_000_000L;
    /**
     * How long no views may be seen, drawn or dropped, before the step and delays are reset.
     */
    private static final long RESET_WITHOUT_VIEWS_NANOS = 5_000_000_000L;
    
    /**
     * The current step, from 0 up to NEARBY_ONLY; all area tables are indexed by it.
     */
    private static int level = 0;
    /**
     * Starts at -1 so the first frame always counts as a target change and sets up the delays.
     */
    private static int lastTarget = -1;
    /**
     * Median frame time from windowPercentile; debugText shows its reciprocal as fps.
     */
    private static double frameSeconds = 1.0 / 60;
    /**
     * The intervals array and ends hold one entry per frame at the same index, so the two stay in
     * step.
     */
    private static final double[] intervals = new double[WINDOW_FRAMES];
    // timestamp of each retained frame, trimmed to the window on read
    private static final long[] ends = new long[WINDOW_FRAMES];
    /**
     * ringNext is the slot the next frame writes; ringSize counts valid slots up to WINDOW_FRAMES,
     * and setting it to 0 forgets all samples.
     */
    private static int ringNext = 0;
    private static int ringSize = 0;
    /**
     * settleUntilNanos pauses normal stepping after hitches and world changes;
     * levelSettleUntilNanos is set only on a world change and gates entry to the nearby only step.
     */
    private static long settleUntilNanos = 0;
    private static long levelSettleUntilNanos = 0;
    /**
     * Compared by identity with the client's current level, so any new level object counts as a
     * world change.
     */
    @Nullable
    private static Object lastLevel = null;
    /**
     * Zero until the first frame, so no interval is recorded for it.
     */
    private static long lastFrameNanos = 0;
    // time of the last level change
    private static long lastChangeNanos = 0;
    // the last restore step down, a step up soon after it backs its wait off
    private static long lastRestoreNanos = 0;
    /**
     * Time of the last frame that had views drawn or dropped; RESET_WITHOUT_VIEWS_NANOS is
     * measured from it.
     */
    private static long lastViewsNanos = 0;
    // how long a step must hold before restoring from it, indexed by the step
    // below it
    private static final long[] restoreDelayNanos =
        new long[MAX_LEVEL];
    static {
        // Each slot is reset to the first delay on a target change, after a long time without
        // views, and when a restore holds for four seconds.
        Arrays.fill(restoreDelayNanos, FIRST_RESTORE_DELAY_NANOS);
    }
    /**
     * Counted during a frame and copied to the LastFrame fields at the next frame start, so
     * debugText always shows a complete frame.
     */
    private static int droppedThisFrame = 0;
    private static int droppedLastFrame = 0;
    private static int simplifiedThisFrame = 0;
    private static int simplifiedLastFrame = 0;
    
    // nesting parallels the rendering: the root is the whole screen, each
    // pushed portal its own area
    private static final List<double[]> RECTS = new ArrayList<>();
    /**
     * RECTS, DROPS and SIMPLES grow and shrink together; each index describes one pushed view.
     */
    private static final List<Boolean> DROPS = new ArrayList<>();
    private static final List<Boolean> SIMPLES = new ArrayList<>();
    
    private IPViewGuard() {
    }
    
    // called once a frame with the previous frame's view count
    public static void onFrameStart(int viewsLastFrame) {
        long now = System.nanoTime();
        
        // A new world restarts the timing and gets a settle period.
        Object currentLevel = Minecraft.getInstance().level;
        // A change of world clears the frame samples, so the median is not based on frames from
        // the old world.
        if (currentLevel != lastLevel) {
            lastLevel = currentLevel;
            settleUntilNanos = now + SETTLE_NANOS;
            levelSettleUntilNanos = settleUntilNanos;
            ringSize = 0;
        }
        
        if (lastFrameNanos != 0) {
            double seconds = (now - lastFrameNanos) / 1e9;
            // A hitch frame is not stored, so it does not skew the median; it only extends the
            // settle period.
            if (seconds > HITCH_SECONDS) {
                settleUntilNanos = Math.max(
                    settleUntilNanos, now + SETTLE_NANOS
                );
            }
            else {
                intervals[ringNext] = seconds;
                ends[ringNext] = now;
                // Wraps at the end of the array, overwriting the oldest frame once 1024 are
                // stored.
                ringNext = (ringNext + 1) % WINDOW_FRAMES;
                ringSize = Math.min(ringSize + 1, WINDOW_FRAMES);
            }
        }
        lastFrameNanos = now;
        frameSeconds = windowPercentile(now, 0.5);
        droppedLastFrame = droppedThisFrame;
        droppedThisFrame = 0;
        simplifiedLastFrame = simplifiedThisFrame;
        simplifiedThisFrame = 0;
        // The stacks are cleared every frame, so a push without its pop cannot leak into the next
        // frame.
        RECTS.clear();
        DROPS.clear();
        SIMPLES.clear();
        
        int target = IPConfig.getConfig().portalFrameRateTarget;
        if (target != lastTarget) {
            lastTarget = target;
            Arrays.fill(restoreDelayNanos, FIRST_RESTORE_DELAY_NANOS);
            lastRestoreNanos = 0;
            setLevel(0, now, "target " + target);
            // the next step after a target change is not rate limited
            lastChangeNanos = 0;
        }
        if (target <= 0) {
            return;
        }
        
        // Without portal views for a while, return to step 0 with fresh
        // restore delays.
        if (viewsLastFrame <= 0 && droppedLastFrame <= 0) {
            if (now - lastViewsNanos > RESET_WITHOUT_VIEWS_NANOS) {
                Arrays.fill(restoreDelayNanos, FIRST_RESTORE_DELAY_NANOS);
                setLevel(0, now, "no portals in view");
            }
            return;
        }
        lastViewsNanos = now;
        
        // the nearby only step is left once the slowest second is fast enough
        if (level == NEARBY_ONLY) {
            // Leaves to MAX_LEVEL, not by stepDown; the early return keeps every other rule from
            // acting while in this step.
            if (ClientPerformanceMonitor.getMinimumFps() > NEARBY_ONLY_LEAVE_ABOVE_FPS) {
                setLevel(MAX_LEVEL, now, "slowest second " + ClientPerformanceMonitor
                    .getMinimumFps() + " fps");
            }
            return;
        }
        int highest = ClientPerformanceMonitor.getHighestFpsOfLast(NEARBY_ONLY_SECONDS);
        // This check runs before the settle check, so hitches do not hold it back; only a new
        // world's settle period does.
        if (
            now >= levelSettleUntilNanos &&
                viewsLastFrame + droppedLastFrame > NEARBY_ONLY_MIN_VIEWS &&
                highest < NEARBY_ONLY_BELOW_FPS
        ) {
            setLevel(
                NEARBY_ONLY, now,
                (viewsLastFrame + droppedLastFrame) + " views, fastest second " +
                    highest + " fps"
            );
            Minecraft.getInstance().gui.setOverlayMessage(
                Component.translatable("imm_ptl.portal_views_nearby_only"), false
            );
            return;
        }
        if (now < settleUntilNanos) {
            return;
        }
        
        boolean sinceRestore =
            lastRestoreNanos != 0 && lastChangeNanos == lastRestoreNanos;
        if (
            sinceRestore &&
                now - lastRestoreNanos > FIRST_RESTORE_DELAY_NANOS * 2
        ) {
            // A restore that has held for over four seconds counts as a success, so the delay for
            // leaving the next step up back to this one is reset.
            restoreDelayNanos[stepUp(level) - 1] = FIRST_RESTORE_DELAY_NANOS;
        }
        
        double fps = 1.0 / frameSeconds;
        if (fps < target * DROP_BELOW) {
            // Right after a restore, wait out the grace before judging; a step
            // up soon after a restore doubles the restore delay of this step.
            boolean judged = !sinceRestore ||
                now - lastRestoreNanos > RESTORE_GRACE_NANOS;
            if (
                level < MAX_LEVEL &&
                    now - lastChangeNanos > STEP_NANOS &&
                    judged
            ) {
                // Together with judged, doubling happens only for a step up between two and four
                // seconds after a restore.
                if (
                    sinceRestore &&
                        now - lastRestoreNanos <
                            FIRST_RESTORE_DELAY_NANOS * 2
                ) {
                    restoreDelayNanos[stepUp(level) - 1] = Math.min(
                        restoreDelayNanos[stepUp(level) - 1] * 2, MAX_RESTORE_DELAY_NANOS
                    );
                }
                setLevel(stepUp(level), now, fpsText(fps, target));
            }
        }
        else if (fps >= target * RESTORE_FROM) {
            if (
                level > 0 &&
                    now - lastChangeNanos > restoreDelayNanos[level - 1]
            ) {
                lastRestoreNanos = now;
                setLevel(stepDown(level), now, fpsText(fps, target));
            }
        }
    }
    
    // The given percentile of the frame times recorded within the window.
    private static double windowPercentile(long now, double percentile) {
        double[] recent = new double[ringSize];
        int n = 0;
        for (int i = 0; i < ringSize; i++) {
            // Walks backwards from the newest entry; since entries are in time order, the first
            // one older than the window ends the loop.
            int index = (ringNext - 1 - i + WINDOW_FRAMES) % WINDOW_FRAMES;
            if (now - ends[index] > WINDOW_NANOS) {
                break;
            }
            recent[n++] = intervals[index];
        }
        if (n == 0) {
            // With no recent samples, 60 fps is assumed, which a target above about 66 still steps
            // up from.
            return 1.0 / 60;
        }
        Arrays.sort(recent, 0, n);
        // For the median of four sorted times, index (int) (0.5 * 4) = 2 picks the upper middle
        // value; Math.min keeps a percentile of 1.0 in range.
        return recent[Math.min(n - 1, (int) (percentile * n))];
    }
    
    private static String fpsText(double fps, int target) {
        return String.format(Locale.ROOT, "%.0f fps, target %d", fps, target);
    }
    
    // steps 1 and 4 only simplify views, so they are skipped without simple
    // views
    private static boolean onlySimplifies(int step) {
        return step == 1 || step == 4;
    }
    
    private static int stepUp(int from) {
        int to = from + 1;
        // Without simple views, 0 steps up to 2 and 3 steps up to 5, because 1 and 4 would change
        // nothing.
        if (onlySimplifies(to) && !simpleViews.getAsBoolean()) {
            to++;
        }
        return Math.min(to, MAX_LEVEL);
    }
    
    private static int stepDown(int from) {
        int to = from - 1;
        // The to > 0 check lets step 0 be reached; without simple views, 2 steps down to 0 and 5
        // steps down to 3.
        if (to > 0 && onlySimplifies(to) && !simpleViews.getAsBoolean()) {
            to--;
        }
        return to;
    }
    
    private static void setLevel(int newLevel, long now, String why) {
        // Calls that keep the same step neither log nor reset lastChangeNanos, so the wait between
        // changes goes on.
        if (newLevel == level) {
            return;
        }
        LOGGER.info("[IPViewGuard] portal views: step {} -> {} ({})", level, newLevel, why);
        level = newLevel;
        lastChangeNanos = now;
    }
    
    // called when a portal view is entered, with its model view
    public static void push(Portal portal, Matrix4f modelView) {
        // The outermost view's parent is the whole screen, in [0, 1] coordinates, with area 1.
        double[] parent = RECTS.isEmpty() ?
            new double[] { 0, 0, 1, 1 } : RECTS.get(RECTS.size() - 1);
        boolean parentDropped =
            !DROPS.isEmpty() && DROPS.get(DROPS.size() - 1);
        // At step 0 nothing is dropped, so the projection is skipped and the parent rectangle is
        // reused.
        double[] rect = level == 0 && !parentDropped ?
            parent : screenRect(portal, modelView, parent);
        // A view inside a dropped view is dropped too, but is not counted again in
        // droppedThisFrame.
        boolean drop = parentDropped;
        boolean simple = false;
        if (!drop && level > 0) {
            // After clipping, a view outside its parent can have min above max; the Math.max calls
            // turn that into zero area, which any positive floor drops.
            double area = Math.max(0, rect[2] - rect[0]) *
                Math.max(0, rect[3] - rect[1]);
            // A portal layer of 1 or more means this view is inside another portal view, so the
            // nested floors apply.
            boolean nested = PortalRendering.getPortalLayer() >= 1;
            drop = area < (nested ?
                NESTED_MIN_AREA[level] : DIRECT_MIN_AREA[level]);
            if (drop) {
                droppedThisFrame++;
            }
            else if (
                !nested && area < DIRECT_SIMPLE_AREA[level] &&
                    simpleViews.getAsBoolean()
            ) {
                simple = true;
                simplifiedThisFrame++;
            }
        }
        RECTS.add(rect);
        DROPS.add(drop);
        SIMPLES.add(simple);
    }
    
    /**
     * Must follow each push; the empty check makes an extra pop do nothing.
     */
    public static void pop() {
        if (!RECTS.isEmpty()) {
            RECTS.remove(RECTS.size() - 1);
            DROPS.remove(DROPS.size() - 1);
            SIMPLES.remove(SIMPLES.size() - 1);
        }
    }
    
    // the final measure: only nearby portals get rendered
    public static boolean nearbyOnly() {
        return level == NEARBY_ONLY;
    }
    
    public static boolean simplifiesCurrent() {
        return !SIMPLES.isEmpty() && SIMPLES.get(SIMPLES.size() - 1);
    }
    
    public static boolean dropsCurrent() {
        // While IPVistaFeeds asks for it, the answer is true no matter the step or stack.
        if (IPVistaFeeds.dropsPortalViews()) {
            return true;
        }
        return !DROPS.isEmpty() && DROPS.get(DROPS.size() - 1);
    }
    
    private static double[] screenRect(
        Portal portal, Matrix4f modelView, double[] parent
    ) {
        Vec3[] corners;
        // Rectangular portals use their four corners; other shapes use the eight corners of their
        // bounding box.
        if (portal.getPortalShape() instanceof RectangularPortalShape) {
            corners = FrustumCuller.getRectPortalFourVerticesCounterClockwise(
                portal.getThisSideState()
            );
        }
        else {
            // other shapes use the corners of their thin bounding box
            AABB box = portal.getThinBoundingBox();
            corners = new Vec3[8];
            for (int i = 0; i < 8; i++) {
                // Bits 0, 1 and 2 of i choose min or max on x, y and z, so the eight values of i
                // give the eight box corners.
                corners[i] = new Vec3(
                    (i & 1) == 0 ? box.minX : box.maxX,
                    (i & 2) == 0 ? box.minY : box.maxY,
                    (i & 4) == 0 ? box.minZ : box.maxZ
                );
            }
        }
        
        Vec3 camera = CHelper.getCurrentCameraPos();
        // Positions are made relative to the camera before the projection times model view
        // transform, which maps them to clip space.
        Matrix4f mvp = new Matrix4f(RenderSystem.getProjectionMatrix())
            .mul(modelView);
        
        double minX = Double.MAX_VALUE;
        double minY = Double.MAX_VALUE;
        double maxX = -Double.MAX_VALUE;
        double maxY = -Double.MAX_VALUE;
        Vector4f clip = new Vector4f();
        for (Vec3 corner : corners) {
            clip.set(
                (float) (corner.x - camera.x),
                (float) (corner.y - camera.y),
                (float) (corner.z - camera.z),
                1
            );
            mvp.transform(clip);
            if (clip.w < 0.05f) {
                // A corner near or behind the eye plane makes the rectangle
                // unreliable, so the parent rectangle is used instead.
                return parent;
            }
            // Clip x/w and y/w lie in [-1, 1] on screen, so adding 1 and halving maps them to [0,
            // 1]; x/w = -0.5 gives 0.25.
            double x = (clip.x / clip.w + 1) / 2;
            double y = (clip.y / clip.w + 1) / 2;
            minX = Math.min(minX, x);
            minY = Math.min(minY, y);
            maxX = Math.max(maxX, x);
            maxY = Math.max(maxY, y);
        }
        // clipped to the parent rectangle
        return new double[] {
            Math.max(minX, parent[0]), Math.max(minY, parent[1]),
            Math.min(maxX, parent[2]), Math.min(maxY, parent[3])
        };
    }
    
    // the target, the measured fps, the current step and the last frame's
    // dropped and simplified views
    public static String debugText() {
        // A target of 0 or less turns the guard off; onFrameStart then returns before any
        // stepping.
        int target = IPConfig.getConfig().portalFrameRateTarget;
        if (target <= 0) {
            return "Portal Frame Rate Target: off";
        }
        return String.format(
            Locale.ROOT,
            "Portal Frame Rate Target: %d, %.0f fps, step %d, %d views dropped, %d drawn simple",
            target, 1.0 / frameSeconds, level, droppedLastFrame, simplifiedLastFrame
        );
    }
}
