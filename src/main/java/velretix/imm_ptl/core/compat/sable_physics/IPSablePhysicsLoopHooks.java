/*
 * Replays other mods' @Inject handlers that were merged into SubLevelPhysicsSystem at the matching
 * points of our own physics step. The first call to any() scans once. It reads each merged
 * method's mixin class with ASM, matches its @Inject and @At to a Point and its parameters to
 * Args, and files it in the BEFORE or AFTER table. The physics step then calls before and after
 * with each Point and the values in scope, and run invokes the filed handlers by reflection.
 * before and after never scan, so they find handlers only after any() has run.
 */
package velretix.imm_ptl.core.compat.sable_physics;

import com.mojang.logging.LogUtils;

import dev.ryanhcode.sable.api.physics.object.ArbitraryPhysicsObject;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;

import java.io.InputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.neoforged.fml.ModList;
import net.neoforged.neoforgespi.language.IModFileInfo;

import org.jetbrains.annotations.Nullable;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodNode;
import org.slf4j.Logger;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Runs other mods' {@code @Inject} handlers on Sable's physics loop inside our own physics step. The handlers merged into
 * {@code SubLevelPhysicsSystem} are found by their {@code MixinMerged} annotation, their mixin class is read to learn where
 * each injected, and that is matched against the {@link Point}s our loop exposes; anything that cannot be placed (an
 * unknown {@link Point}, a non-{@code @Inject}, an unknown parameter) is warned about instead of running wrongly.
 */
public final class IPSablePhysicsLoopHooks {
    private static final Logger LOGGER = LogUtils.getLogger();

    /** Name of Sable's physics loop method that the handlers inject into. */
    private static final String LOOP = "tickPipelinePhysics";
    private static final String MIXIN_MERGED = "Lorg/spongepowered/asm/mixin/transformer/meta/MixinMerged;";
    /**
     * ASM descriptor form of Mixin's Inject annotation, compared with AnnotationNode.desc in
     * injector.
     */
    private static final String INJECT = "Lorg/spongepowered/asm/mixin/injection/Inject;";

    /** Mixins from this mod are skipped by the scan. */
    private static final String OUR_MIXINS = "velretix.";

    /**
     * Where in Sable's physics loop a handler runs. {@code HEAD}/{@code TAIL} are the loop's own bounds and match no call;
     * the rest are the calls the loop makes, by owner and method name.
     */
    public enum Point {
        HEAD(null, null),
        TAIL(null, null),
        BEGIN("dev/ryanhcode/sable/sublevel/ServerSubLevel", "prePhysicsTickBegin"),
        MASS("dev/ryanhcode/sable/sublevel/ServerSubLevel", "updateMergedMassData"),
        PRE("dev/ryanhcode/sable/sublevel/ServerSubLevel", "prePhysicsTick"),
        PRE_EVENT("dev/ryanhcode/sable/platform/SableEventPublishPlatform", "prePhysicsTick"),
        FORCES("dev/ryanhcode/sable/sublevel/ServerSubLevel", "applyQueuedForces"),
        STEP("dev/ryanhcode/sable/api/physics/PhysicsPipeline", "physicsTick"),
        REMOVALS("dev/ryanhcode/sable/api/sublevel/ServerSubLevelContainer", "processSubLevelRemovals"),
        POSES("dev/ryanhcode/sable/sublevel/system/SubLevelPhysicsSystem", "updateAllPoses"),
        WAKE("dev/ryanhcode/sable/api/physics/object/ArbitraryPhysicsObject", "wakeUp"),
        POST_EVENT("dev/ryanhcode/sable/platform/SableEventPublishPlatform", "postPhysicsTick");

        @Nullable
        private final String owner;
        @Nullable
        private final String name;

        Point(@Nullable final String owner, @Nullable final String name) {
            this.owner = owner;
            this.name = name;
        }
    }

    /**
     * What an injector's parameters mean at the point — the loop's own parameters, or the {@link ServerSubLevel} or
     * object it has in scope there. Anything else does not resolve, and its handler does not run.
     */
    private enum Arg {CONTAINER, CALLBACK, SUB_LEVEL, TIME_STEP, OBJECT}

    /**
     * One filed handler: the merged method invoked on the system, one Arg per parameter telling
     * run what to pass, and mixin.handler as the name used in error messages.
     */
    private record Hook(Method method, Arg[] args, String source) {}

    /**
     * Handlers keyed by Point, run before or after that point; only file writes them, during the
     * scan, and several handlers at one point run in the order they were found.
     */
    private static final Map<Point, List<Hook>> BEFORE = new EnumMap<>(Point.class);
    private static final Map<Point, List<Hook>> AFTER = new EnumMap<>(Point.class);
    /**
     * scanOnce is synchronized as a whole, so a read of any after it returns sees the value the
     * finished scan wrote.
     */
    private static volatile boolean scanned;
    private static boolean any;

    private IPSablePhysicsLoopHooks() {}

    /** Whether any third-party handler hooks the physics loop; scans on the first call. */
    public static boolean any() {
        scanOnce();
        return any;
    }

    /**
     * The system is the receiver for the merged handler methods; subLevel, timeStep and object
     * reach only the parameters that file mapped to them.
     */
    public static void before(
        Point point, SubLevelPhysicsSystem system, ServerSubLevelContainer container,
        @Nullable ServerSubLevel subLevel, double timeStep, @Nullable ArbitraryPhysicsObject object
    ) {
        run(BEFORE.get(point), system, container, subLevel, timeStep, object);
    }

    public static void after(
        Point point, SubLevelPhysicsSystem system, ServerSubLevelContainer container,
        @Nullable ServerSubLevel subLevel, double timeStep, @Nullable ArbitraryPhysicsObject object
    ) {
        run(AFTER.get(point), system, container, subLevel, timeStep, object);
    }

    /**
     * A null list means nothing was filed at that point. Each handler gets a fresh argument array
     * built from its Arg list, e.g. args [CONTAINER, CALLBACK] yield {container, a new
     * CallbackInfo}.
     */
    private static void run(
        @Nullable List<Hook> hooks, SubLevelPhysicsSystem system, ServerSubLevelContainer container,
        @Nullable ServerSubLevel subLevel, double timeStep, @Nullable ArbitraryPhysicsObject object
    ) {
        if (hooks == null) {
            return;
        }
        for (Hook hook : hooks) {
            Object[] values = new Object[hook.args().length];
            for (int i = 0; i < values.length; i++) {
                values[i] = switch (hook.args()[i]) {
                    case CONTAINER -> container;
                    // Each call gets its own CallbackInfo, built as not cancellable, so nothing
                    // one handler does to it carries into the next.
                    case CALLBACK -> new CallbackInfo(LOOP, false);
                    case SUB_LEVEL -> subLevel;
                    // Boxed to Double for the reflective call; invoke unboxes it into the double
                    // parameter.
                    case TIME_STEP -> timeStep;
                    case OBJECT -> object;
                };
            }

            try {
                // A handler that throws ends the loop, so the handlers after it at this point do
                // not run.
                hook.method().invoke(system, values);
            }
            catch (ReflectiveOperationException e) {
                // A handler's failure is rethrown as its own, or wrapped with the handler's name.
                Throwable cause = e.getCause() != null ? e.getCause() : e;
                if (cause instanceof RuntimeException runtime) {
                    throw runtime;
                }
                throw new IllegalStateException(hook.source() + " failed in the fused physics step", cause);
            }
        }
    }

    /**
     * Walks SubLevelPhysicsSystem's declared methods, keeps those merged from a mixin outside this
     * mod and hands each to place; a failure on one method is logged and the scan goes on.
     */
    private static synchronized void scanOnce() {
        if (scanned) {
            return;
        }
        // Whatever happens below, the scan does not run again.
        scanned = true;

        for (Method method : SubLevelPhysicsSystem.class.getDeclaredMethods()) {
            String mixin = mergedFrom(method);
            if (mixin == null || mixin.startsWith(OUR_MIXINS)) {
                continue;
            }

            try {
                place(method, mixin);
            }
            catch (Exception e) {
                LOGGER.warn(
                    "[IPPhysics] could not read {} (merged as {}); if it hooks Sable's physics loop, it does not run "
                        + "with our physics",
                    mixin,
                    method.getName(),
                    e
                );
            }
        }
        // Computed only after every method has been placed; a scan that files nothing leaves it
        // false.
        any = !BEFORE.isEmpty() || !AFTER.isEmpty();
    }

    /**
     * Finds MixinMerged by its class name and reads its mixin element by reflection rather than by
     * type; gives null when the method has no such annotation or the element can't be read.
     */
    @Nullable
    private static String mergedFrom(Method method) {
        for (Annotation annotation : method.getDeclaredAnnotations()) {
            if (annotation.annotationType().getName().equals("org.spongepowered.asm.mixin.transformer.meta.MixinMerged")) {
                try {
                    return (String) annotation.annotationType().getMethod("mixin").invoke(annotation);
                }
                catch (ReflectiveOperationException e) {
                    return null;
                }
            }
        }
        return null;
    }

    private static void place(Method method, String mixin) throws Exception {
        // Split on $, a merged handler name must start with handler and have at least four parts:
        // the third is the mod id and the last is the handler's name in the mixin. For example,
        // handler$x$mymod$onTick gives modId mymod and original onTick. Any other method is
        // skipped without a warning.
        String[] parts = method.getName().split("\\$");
        if (parts.length < 4 || !parts[0].equals("handler")) {
            return;
        }
        String modId = parts[2];
        String original = parts[parts.length - 1];

        ClassNode node = readMixin(mixin, modId);
        if (node == null) {
            LOGGER.warn(
                "[IPPhysics] {} ({}): its mixin class could not be read; if it hooks Sable's physics loop, it does "
                    + "not run with our physics",
                mixin,
                modId
            );
            return;
        }
        // Only the first mixin method with the handler's name is examined, since every branch
        // below returns.
        for (MethodNode candidate : node.methods) {
            if (!candidate.name.equals(original)) {
                continue;
            }
            AnnotationNode injector = injector(candidate);
            if (injector == null) {
                // Not an @Inject: warn only if it still targets the loop.
                if (targetsLoop(candidate)) {
                    notRun(mixin, modId, original, "an injector other than @Inject");
                }
                return;
            }
            // Selectors are compared by prefix, so a bare name and a name with a descriptor both
            // match; @Inject handlers on other methods are dropped without a warning.
            if (!listValue(injector, "method").stream().anyMatch(m -> ((String) m).startsWith(LOOP))) {
                return;
            }
            file(method, mixin, modId, original, injector);
            return;
        }
    }

    /** Resolve where the handler runs and what its parameters are, and register it when both resolve. */
    private static void file(Method method, String mixin, String modId, String original, AnnotationNode injector) {
        // Anything but exactly one @At, zero included, leaves the handler unfiled.
        List<Object> ats = listValue(injector, "at");
        if (ats.size() != 1) {
            notRun(mixin, modId, original, "more than one @At");
            return;
        }

        AnnotationNode at = (AnnotationNode) ats.get(0);
        String value = (String) value(at, "value");
        String target = (String) value(at, "target");
        String[] shift = (String[]) value(at, "shift");
        // Only shift AFTER and BEFORE are supported; an enum value is stored as {descriptor, name}.
        boolean afterCall = shift != null && shift[1].equals("AFTER");
        if (shift != null && !shift[1].equals("AFTER") && !shift[1].equals("BEFORE")) {
            notRun(mixin, modId, original, "shift " + shift[1]);
            return;
        }

        Point point;
        Map<Point, List<Hook>> table;
        // HEAD files the handler before the loop's start, and TAIL or RETURN after its end, with
        // the shift ignored for both; other values, or INVOKE without a target, fall to the null
        // branch and are reported.
        if ("HEAD".equals(value)) {
            point = Point.HEAD;
            table = BEFORE;
        }
        else if ("TAIL".equals(value) || "RETURN".equals(value)) {
            point = Point.TAIL;
            table = AFTER;
        }
        else if ("INVOKE".equals(value) && target != null) {
            // Null when the loop makes no call matching the target; the check below reports it.
            point = pointOf(target);
            // Shift AFTER runs after the call; otherwise before it.
            table = afterCall ? AFTER : BEFORE;
        }
        else {
            point = null;
            table = null;
        }
        if (point == null) {
            notRun(mixin, modId, original, "at " + value + (target != null ? " " + target : ""));
            return;
        }

        // Each parameter maps to one Arg in order; e.g. at FORCES the parameters
        // (ServerSubLevelContainer, ServerSubLevel, double, CallbackInfo) map to CONTAINER,
        // SUB_LEVEL, TIME_STEP and CALLBACK.
        Class<?>[] types = method.getParameterTypes();
        Arg[] args = new Arg[types.length];
        for (int i = 0; i < types.length; i++) {
            Class<?> type = types[i];
            // The container is only recognised as the first parameter.
            if (i == 0 && ServerSubLevelContainer.class.isAssignableFrom(type)) {
                args[i] = Arg.CONTAINER;
            }
            else if (CallbackInfo.class.isAssignableFrom(type)) {
                args[i] = Arg.CALLBACK;
            }
            else if (type == ServerSubLevel.class && hasSubLevel(point)) {
                args[i] = Arg.SUB_LEVEL;
            }
            else if (type == double.class && point != Point.HEAD && point != Point.TAIL) {
                // A double at a call site is the time step; the loop's bounds have none to hand along.
                args[i] = Arg.TIME_STEP;
            }
            else if (type == ArbitraryPhysicsObject.class && point == Point.WAKE) {
                args[i] = Arg.OBJECT;
            }
            else {
                // Any other signature does not resolve: the handler does not run, rather than run with wrong arguments.
                notRun(mixin, modId, original, "a parameter of type " + type.getSimpleName() + " at " + point);
                return;
            }
        }

        // Lets run invoke the merged method whatever its access modifier, without repeating this
        // on every step.
        method.setAccessible(true);
        // A handler is filed only after every parameter has resolved, so a partly mapped handler
        // never reaches a table.
        table.computeIfAbsent(point, p -> new ArrayList<>()).add(new Hook(method, args, mixin + "." + original));
        LOGGER.info(
            "[IPPhysics] {} ({}) hooks Sable's physics loop {} {}: run there in the fused step",
            mixin,
            modId,
            table == AFTER ? "after" : "before",
            point
        );
    }

    /**
     * The points at which the loop has a single sub-level in scope; a ServerSubLevel parameter
     * anywhere else does not resolve.
     */
    private static boolean hasSubLevel(Point point) {
        return point == Point.BEGIN
            || point == Point.MASS
            || point == Point.PRE
            || point == Point.FORCES;
    }

    @Nullable
    private static Point pointOf(String target) {
        // Lowner;name(desc)ret
        int semicolon = target.indexOf(';');
        int paren = target.indexOf('(');
        // A target without a leading L or a semicolon, or with the parenthesis before the
        // semicolon, is not in owner;name form.
        if (!target.startsWith("L") || semicolon < 0 || paren < semicolon) {
            return null;
        }
        String owner = target.substring(1, semicolon);
        String name = target.substring(semicolon + 1, paren);
        for (Point point : Point.values()) {
            if (name.equals(point.name) && owner.equals(point.owner)) {
                return point;
            }
        }
        return null;
    }

    /**
     * The one warning format for handlers that hook the loop but are not filed, naming the mixin,
     * handler, mod and reason.
     */
    private static void notRun(String mixin, String modId, String handler, String why) {
        LOGGER.warn(
            "[IPPhysics] {}.{} ({}) hooks Sable's physics loop with {}: it does not run with our physics",
            mixin,
            handler,
            modId,
            why
        );
    }

    /** Whether any annotation of the method names the physics loop as its target. */
    private static boolean targetsLoop(MethodNode candidate) {
        // A method with no annotations at all cannot target the loop.
        if (candidate.visibleAnnotations == null && candidate.invisibleAnnotations == null) {
            return false;
        }
        List<AnnotationNode> all = new ArrayList<>();
        if (candidate.visibleAnnotations != null) {
            all.addAll(candidate.visibleAnnotations);
        }
        if (candidate.invisibleAnnotations != null) {
            all.addAll(candidate.invisibleAnnotations);
        }
        // Any annotation counts, not only injectors, if its method element holds a String starting
        // with the loop name; non-String entries are skipped.
        for (AnnotationNode annotation : all) {
            if (listValue(annotation, "method").stream().anyMatch(m -> m instanceof String s && s.startsWith(LOOP))) {
                return true;
            }
        }
        return false;
    }

    @Nullable
    private static AnnotationNode injector(MethodNode candidate) {
        List<AnnotationNode> all = new ArrayList<>();
        if (candidate.visibleAnnotations != null) {
            all.addAll(candidate.visibleAnnotations);
        }
        if (candidate.invisibleAnnotations != null) {
            all.addAll(candidate.invisibleAnnotations);
        }
        for (AnnotationNode annotation : all) {
            if (annotation.desc.equals(INJECT)) {
                return annotation;
            }
        }
        return null;
    }

    /**
     * ASM stores annotation values as a flat list of alternating names and values, so keys sit at
     * even indices; a missing key or a null list gives null.
     */
    @Nullable
    private static Object value(AnnotationNode annotation, String key) {
        if (annotation.values == null) {
            return null;
        }
        for (int i = 0; i + 1 < annotation.values.size(); i += 2) {
            if (key.equals(annotation.values.get(i))) {
                return annotation.values.get(i + 1);
            }
        }
        return null;
    }

    /**
     * Array elements arrive as a List; anything else, absent included, becomes an empty list so
     * callers can stream it without null checks.
     */
    private static List<Object> listValue(AnnotationNode annotation, String key) {
        Object value = value(annotation, key);
        return value instanceof List<?> list ? (List<Object>) list : List.of();
    }

    /**
     * Looks for the mixin's class bytes first through Sable's class loader, then in the mod file
     * found by the mod id from the handler name; returns null when neither has them.
     */
    @Nullable
    private static ClassNode readMixin(String mixin, String modId) throws Exception {
        String path = mixin.replace('.', '/') + ".class";
        byte[] bytes = null;
        try (InputStream in = SubLevelPhysicsSystem.class.getClassLoader().getResourceAsStream(path)) {
            if (in != null) {
                bytes = in.readAllBytes();
            }
        }
        if (bytes == null) {
            IModFileInfo file = ModList.get().getModFileById(modId);
            if (file != null) {
                // The class path is passed as its directory segments, the form findResource takes.
                Path found = file.getFile().findResource(path.split("/"));
                if (Files.exists(found)) {
                    bytes = Files.readAllBytes(found);
                }
            }
        }
        if (bytes == null) {
            return null;
        }
        ClassNode node = new ClassNode();
        // Only class structure and annotations are needed, so method bodies, debug info and frames
        // are skipped.
        new ClassReader(bytes).accept(node, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
        return node;
    }
}
