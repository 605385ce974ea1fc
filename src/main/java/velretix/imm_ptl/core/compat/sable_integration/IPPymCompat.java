/*
 * Reaches an optional mod, Pym, entirely through reflection so this code loads and runs whether or
 * not it is present. Scale queries and the worn/detached lifecycle predicates are looked up once
 * each, lazily, under synchronized resolve methods guarded by volatile flags; the resize,
 * constraint and debug-drive paths look their classes up afresh on every call. Every call first
 * checks that the mod is loaded, and every failure falls back to a fixed neutral answer (false,
 * null or zero) and is logged at most once per kind. Resize requests are always narrowed to the
 * portal scale band before Pym checks or applies them.
 */
package velretix.imm_ptl.core.compat.sable_integration;

import com.mojang.logging.LogUtils;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import net.neoforged.fml.ModList;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3dc;
import org.slf4j.Logger;

public final class IPPymCompat {
    private static final Logger LOGGER = LogUtils.getLogger();

    private static final String MOD_ID = "pym";

    /*
     * The band of scales portals resize ships within: 1/64x to 64x.
     */
    public static final double MIN_PORTAL_SCALE = 1.0 / 64.0;
    /**
     * Together with MIN_PORTAL_SCALE this is the inclusive band used by withinPortalScales and
     * portalBounds.
     */
    public static final double MAX_PORTAL_SCALE = 64.0;
    /**
     * Relative tolerance applied to both ends of the band so a scale computed with floating-point
     * rounding at exactly 1/64 or 64 still passes.
     */
    private static final double SCALE_TOLERANCE = 1.0e-9;

    /**
     * Set once resolve has run, whether or not the lookup succeeded, so a missing query is not
     * looked up again.
     */
    private static volatile boolean resolved;
    /**
     * The object returned by Pym's scale() call, on which isScaled and isSettled are invoked.
     */
    @org.jetbrains.annotations.Nullable
    private static Object scaleQuery;
    @org.jetbrains.annotations.Nullable
    private static Method isScaled;
    @org.jetbrains.annotations.Nullable
    private static Method isSettled;
    /** Why Pym's scale query could not be resolved, if it could not. */
    @org.jetbrains.annotations.Nullable
    private static volatile String problem;
    /**
     * Shared by query and resizeCall, so only the first failure among scale reads and resize calls
     * is logged.
     */
    private static volatile boolean warnedCall;
    private static volatile boolean resolvedLifecycles;
    @org.jetbrains.annotations.Nullable
    private static Method isHosted;
    @org.jetbrains.annotations.Nullable
    private static Method isDetached;
    @org.jetbrains.annotations.Nullable
    private static Method findDetached;
    /**
     * Shared by lifecycle and isDetachedId, so one warning covers all three lifecycle methods.
     */
    private static volatile boolean warnedLifecycle;

    private IPPymCompat() {
    }

    /**
     * Asks the mod list on every call; nothing here caches the answer.
     */
    public static boolean isLoaded() {
        return ModList.get().isLoaded(MOD_ID);
    }

    /**
     * Why Pym could not be consulted, when it is loaded but its scale query is not there as expected.
     */
    @org.jetbrains.annotations.Nullable
    public static String queryProblem() {
        // When the mod is absent this returns null rather than a problem text, so null also means
        // Pym is not loaded.
        if (!isLoaded()) {
            return null;
        }
        resolve();
        return problem;
    }

    /**
     * Whether Pym reports the ship as scaled; false when Pym or its query is not there.
     */
    public static boolean isScaled(SubLevel ship) {
        // With settled = false the fallback is false, so any failure reads as not scaled.
        return query(false, ship);
    }

    /**
     * Whether Pym reports the ship as not settled at its scale; false when Pym or its query is not there.
     */
    public static boolean isResizing(SubLevel ship) {
        // With settled = true the fallback is true, so when the query is missing or fails this
        // returns !true = false, not resizing.
        return !query(true, ship);
    }

    /**
     * Whether Pym reports the ship as hosted (worn).
     */
    public static boolean isWorn(SubLevel ship) {
        return lifecycle(true, ship);
    }

    /**
     * Whether Pym reports the ship as either hosted or detached.
     */
    public static boolean isHeldBuild(SubLevel ship) {
        // Two separate reflective calls; a failure in either yields false for that half.
        return lifecycle(true, ship) || lifecycle(false, ship);
    }

    /**
     * Whether Pym knows a detached ship with this id.
     */
    public static boolean isDetachedId(UUID ship) {
        if (!isLoaded()) {
            return false;
        }
        resolveLifecycles();
        if (findDetached == null) {
            return false;
        }
        try {
            // Any non-null return from find counts as known; the returned object is not inspected.
            return findDetached.invoke(null, ship) != null;
        } catch (Throwable t) {
            if (!warnedLifecycle) {
                warnedLifecycle = true;
                LOGGER.warn("[IPShipPortal] could not ask Pym whether a ship is worn or detached (logged once)", t);
            }
            return false;
        }
    }

    private static boolean lifecycle(boolean worn, SubLevel ship) {
        if (!isLoaded()) {
            return false;
        }
        resolveLifecycles();
        // The worn flag selects the predicate; no lookup happens here beyond that of
        // resolveLifecycles.
        Method method = worn ? isHosted : isDetached;
        if (method == null) {
            return false;
        }
        try {
            // Static call, hence the null receiver; the result is unboxed, so a null return would
            // throw and be caught as a failure.
            return (boolean) method.invoke(null, ship);
        } catch (Throwable t) {
            if (!warnedLifecycle) {
                warnedLifecycle = true;
                LOGGER.warn("[IPShipPortal] could not ask Pym whether a ship is worn or detached (logged once)", t);
            }
            return false;
        }
    }

    /**
     * Resolved apart from {@link #resolve}, so a Pym without these predicates still has its scale queries.
     * When any of them is missing, none is used.
     */
    private static synchronized void resolveLifecycles() {
        if (resolvedLifecycles) {
            return;
        }
        // Marked resolved before the lookup so a failure is reported once and not retried.
        resolvedLifecycles = true;
        try {
            ClassLoader loader = IPPymCompat.class.getClassLoader();
            Class<?> hosted = Class.forName("com.misterblusky9.pym.api.Hosted", true, loader);
            isHosted = hosted.getMethod("isHosted", SubLevel.class);
            Class<?> detached = Class.forName("com.misterblusky9.pym.api.Detached", true, loader);
            isDetached = detached.getMethod("isDetached", SubLevel.class);
            findDetached = detached.getMethod("find", UUID.class);
        } catch (ReflectiveOperationException | LinkageError t) {
            // All three are cleared together so a partly successful lookup leaves none in use.
            isHosted = null;
            isDetached = null;
            findDetached = null;
            LOGGER.info("[IPShipPortal] this Pym has no worn or detached ships (Hosted.isHosted, "
                + "Detached.isDetached: before Pym 0.7)");
        }
    }

    /**
     * The settled flag picks the method and is also the fallback value returned on every path that
     * cannot ask Pym.
     */
    private static boolean query(boolean settled, SubLevel ship) {
        if (!isLoaded()) {
            return settled;
        }
        resolve();
        Method method = settled ? isSettled : isScaled;
        if (method == null) {
            return settled;
        }
        try {
            // Instance call on the stored query object, unlike the static lifecycle predicates.
            return (boolean) method.invoke(scaleQuery, ship);
        } catch (Throwable t) {
            if (!warnedCall) {
                warnedCall = true;
                LOGGER.warn("[IPStraddle] could not read a ship's scale from Pym (logged once)", t);
            }
            return settled;
        }
    }

    /**
     * Asks Pym, without resizing, whether the ship may be resized to this scale within the portal band.
     *
     * @return {@code null} when Pym's resize API is not there as expected.
     */
    @org.jetbrains.annotations.Nullable
    public static Resize checkResize(ServerSubLevel ship, double scale) {
        // Passes no anchor and submit = false, so the request is only checked, never applied.
        return resizeCall(ship, scale, null, false);
    }

    /**
     * The reason a portal must not take this ship to this scale, or {@code null} when it may.
     */
    @org.jetbrains.annotations.Nullable
    public static String whyNotResizable(ServerSubLevel ship, double toScale) {
        // The band is tested first, so out-of-band scales never reach Pym.
        if (!withinPortalScales(toScale)) {
            return "portals resize ships only between 1/64x and 64x";
        }
        Resize check = checkResize(ship, toScale);
        if (check == null) {
            return "Pym's resize API is not there";
        }
        if (check.accepted()) {
            /*
             * An accepted check may still land on a different scale than the one asked for.
             */
            return check.acceptedAt(toScale)
                ? null
                : "Pym allows " + String.format("%.3f", check.scale()) + " at most";
        }
        // Any rejection becomes "status: description".
        return check.status() + ": " + check.description();
    }

    /**
     * Whether the scale lies within the portal band, with a small relative tolerance at both ends.
     */
    public static boolean withinPortalScales(double scale) {
        // For example 64.00000005 passes, since the upper limit is 64 × (1 + 1e-9) ≈ 64.000000064.
        return scale >= MIN_PORTAL_SCALE * (1.0 - SCALE_TOLERANCE) && scale <= MAX_PORTAL_SCALE * (1.0 + 1.0e-9);
    }

    /**
     * Submits an immediate resize of the ship to this scale around the given anchor.
     *
     * @return Pym's result, or {@code null} when Pym's resize API is not there as expected.
     */
    @org.jetbrains.annotations.Nullable
    public static Resize resizeNow(ServerSubLevel ship, double scale, Vector3dc anchor) {
        // Unlike checkResize, this sets the anchor and marks the request immediate before
        // submitting it.
        return resizeCall(ship, scale, anchor, true);
    }

    /**
     * Builds a resize request through Pym's API, bounded to the portal band, and either checks or submits it.
     */
    @org.jetbrains.annotations.Nullable
    private static Resize resizeCall(ServerSubLevel ship, double scale, @org.jetbrains.annotations.Nullable Vector3dc anchor, boolean submit) {
        // Nothing here is cached: classes and methods are looked up again on each call.
        if (!isLoaded()) {
            return null;
        }
        try {
            Class<?> pym = Class.forName("com.misterblusky9.pym.api.Pym", true, IPPymCompat.class.getClassLoader());
            Object resizing = pym.getMethod("resize").invoke(null);
            Object request = resizing.getClass().getMethod("request", ServerSubLevel.class).invoke(resizing, ship);
            Class<?> requestClass = request.getClass();
            // Each builder step's return value replaces request, so later steps act on what the
            // previous one returned.
            request = requestClass.getMethod("scaleTo", double.class).invoke(request, scale);

            // Pym's active bounds, narrowed to the portal band.
            Class<?> resizingClass = resizing.getClass();
            // Pym's own wider reachable bounds are used only when it allows unsupported scales;
            // otherwise its supported bounds.
            boolean unsupportedAllowed = (boolean) resizingClass.getMethod("unsupportedAllowed").invoke(resizing);
            Object pymBounds = resizingClass.getMethod(unsupportedAllowed ? "reachable" : "supported").invoke(resizing);
            // The bounds setter is found by the runtime class of Pym's bounds object, and the
            // narrowed object passed in is of that same class.
            request = requestClass.getMethod("bounds", pymBounds.getClass()).invoke(request, portalBounds(pymBounds));
            if (anchor != null) {
                request = requestClass.getMethod("anchor", Vector3dc.class).invoke(request, anchor);
            }
            if (submit) {
                request = requestClass.getMethod("immediate").invoke(request);
            }
            // The same request chain ends in submit or check; both results are read the same way
            // below.
            Object result = requestClass.getMethod(submit ? "submit" : "check").invoke(request);
            Class<?> resultClass = result.getClass();
            boolean accepted = (boolean) resultClass.getMethod("accepted").invoke(result);
            Object status = resultClass.getMethod("status").invoke(result);
            Object description = resultClass.getMethod("describe").invoke(result);
            double resultScale = (double) resultClass.getMethod("scale").invoke(result);
            // String.valueOf turns a null status or description into the text "null" rather than
            // failing.
            return new Resize(accepted, String.valueOf(status), String.valueOf(description), resultScale);
        } catch (Throwable t) {
            if (!warnedCall) {
                warnedCall = true;
                LOGGER.warn("[IPShipPortal] could not call Pym's resize API (Pym.resize().request ...; logged once)", t);
            }
            return null;
        }
    }

    /**
     * Intersects Pym's bounds with the portal band; when they do not overlap, Pym's bounds are kept.
     */
    private static Object portalBounds(Object pymBounds) throws ReflectiveOperationException {
        // For example Pym bounds 0.5 to 128 become 0.5 to 64; bounds 100 to 200 give min 100 above
        // max 64, so Pym's bounds are returned unchanged.
        Class<?> boundsClass = pymBounds.getClass();
        double min = Math.max(((Double) boundsClass.getMethod("min").invoke(pymBounds)), MIN_PORTAL_SCALE);
        double max = Math.min(((Double) boundsClass.getMethod("max").invoke(pymBounds)), MAX_PORTAL_SCALE);
        // A new bounds object is built through a (double, double) constructor of the same runtime
        // class.
        return min <= max
            ? boundsClass.getConstructor(double.class, double.class).newInstance(min, max)
            : pymBounds;
    }

    /**
     * Pym's verdict on a resize request and the scale it arrived at.
     */
    public record Resize(boolean accepted, String status, String description, double scale) {
        /**
         * Requires both acceptance and a result scale within 1e-6 of the wanted one.
         */
        public boolean acceptedAt(double wanted) {
            return accepted && Math.abs(scale - wanted) <= 1.0e-6;
        }
    }

    @SuppressWarnings("unchecked")
    public static int forgetConstraintsOf(UUID ship) {
        if (!isLoaded()) {
            return 0;
        }
        try {
            Class<?> refresh = Class.forName(
                "com.misterblusky9.pym.internal.physics.ConstraintRefresh",
                true, IPPymCompat.class.getClassLoader()
            );
            Class<?> tracked = Class.forName(
                "com.misterblusky9.pym.internal.physics.ConstraintRefresh$Tracked",
                true, IPPymCompat.class.getClassLoader()
            );
            // The accessors are looked up as declared members and made accessible, since they are
            // read from outside Pym.
            Method bodyA = tracked.getDeclaredMethod("bodyA");
            Method bodyB = tracked.getDeclaredMethod("bodyB");
            bodyA.setAccessible(true);
            bodyB.setAccessible(true);
            int dropped = 0;
            /*
             * Both lists may hold entries naming the ship.
             */
            for (String name : new String[] {"TRACKED", "OUTDATED"}) {
                Field field = refresh.getDeclaredField(name);
                field.setAccessible(true);
                List<Object> list = (List<Object>) field.get(null);
                // Removal goes through the iterator so the list can be changed while it is walked.
                Iterator<Object> it = list.iterator();
                while (it.hasNext()) {
                    Object entry = it.next();
                    // Equality is tested with the ship id as receiver, so a null body value simply
                    // does not match.
                    if (ship.equals(bodyA.invoke(entry)) || ship.equals(bodyB.invoke(entry))) {
                        it.remove();
                        dropped++;
                    }
                }
            }
            return dropped;
        } catch (Throwable t) {
            /*
             * Pym's internals may differ between versions; the failure is logged once.
             */
            if (!warnedForget) {
                warnedForget = true;
                LOGGER.warn("[IPShipPortal] could not reach Pym's joint records (ConstraintRefresh.TRACKED; "
                    + "logged once): {}", t.toString());
            }
            return 0;
        }
    }

    /**
     * Once-only guard for the warning in forgetConstraintsOf, separate from the other two warning
     * flags.
     */
    private static boolean warnedForget;

    /**
     * Drives the ship at a constant scale for the given number of ticks through Pym's ScaleDriver API.
     *
     * @return an error text, or {@code null} on success.
     */
    @org.jetbrains.annotations.Nullable
    public static String debugDrive(ServerSubLevel ship, double scale, long ticks) {
        // Unlike the other calls, failures here are returned as text and not logged.
        if (!isLoaded()) {
            return "Pym is not loaded";
        }
        try {
            ClassLoader loader = IPPymCompat.class.getClassLoader();
            Class<?> driverClass = Class.forName("com.misterblusky9.pym.api.ScaleDriver", true, loader);
            // The proxy answers commandedScale with the fixed scale and isRemoved with false, and
            // handles the Object methods itself.
            Object driver = Proxy.newProxyInstance(
                loader, new Class<?>[] {driverClass},
                (proxy, method, args) -> switch (method.getName()) {
                    case "commandedScale" -> scale;
                    case "isRemoved" -> false;
                    case "toString" -> "ip_aeronautics debug driver at " + scale;
                    case "hashCode" -> System.identityHashCode(proxy);
                    case "equals" -> proxy == args[0];
                    // Other methods must be interface defaults; invokeDefault throws for an
                    // abstract one, which lands in the catch below.
                    default -> InvocationHandler.invokeDefault(proxy, method, args);
                }
            );
            Class<?> pym = Class.forName("com.misterblusky9.pym.api.Pym", true, loader);
            Object resizing = pym.getMethod("resize").invoke(null);
            // The last argument is an absolute game time: the ship's level time now plus the tick
            // count.
            resizing.getClass().getMethod("drive", ServerSubLevel.class, driverClass, long.class)
                .invoke(resizing, ship, driver, ship.getLevel().getGameTime() + ticks);
            return null;
        } catch (Throwable t) {
            return t.toString();
        }
    }

    private static synchronized void resolve() {
        if (resolved) {
            return;
        }
        // Set before the lookup, so a failure is recorded once in problem and never retried.
        resolved = true;
        try {
            Class<?> pym = Class.forName("com.misterblusky9.pym.api.Pym", true, IPPymCompat.class.getClassLoader());
            Object query = pym.getMethod("scale").invoke(null);
            isScaled = query.getClass().getMethod("isScaled", SubLevel.class);
            isSettled = query.getClass().getMethod("isSettled", SubLevel.class);
            // Assigned only after both methods are found, so scaleQuery stays null when either
            // lookup fails.
            scaleQuery = query;
        } catch (Throwable t) {
            problem = t.toString();
            LOGGER.warn("[IPStraddle] Pym's scale query (Pym.scale().isScaled, isSettled) is not there: {}", problem);
        }
    }
}
