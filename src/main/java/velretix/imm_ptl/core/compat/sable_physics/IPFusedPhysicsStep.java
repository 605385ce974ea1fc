/*
 * Runs Sable's physics for every server dimension as one fused step per server tick, so all
 * dimensions step the shared physics world together. The first container tick of a server tick
 * calls stepAll(server). It ticks sub-levels, then ticks each physics system with insideStep set,
 * so collect() diverts that system's step into BATCH. The batch then runs phase by phase:
 * pre-ticks, then for each substep every entry's pre work, every physicsTick and every post work,
 * then post-ticks. After that the remaining observers tick. Ships added during the step to a
 * dimension that comes later in the order are queued in LATE_SHIPS. Their last pose is taken right
 * before that dimension's next phase. All of this state is plain static fields shared across the
 * tick.
 */
package velretix.imm_ptl.core.compat.sable_physics;

import com.mojang.logging.LogUtils;

import dev.ryanhcode.sable.api.physics.object.ArbitraryPhysicsObject;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelObserver;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.physics.impl.rapier.RapierPhysicsPipeline;
import dev.ryanhcode.sable.platform.SableEventPublishPlatform;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.minecraft.CrashReport;
import net.minecraft.CrashReportCategory;
import net.minecraft.ReportedException;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

import velretix.imm_ptl.core.compat.mixin_sable.IPSubLevelContainerAccessor;
import velretix.imm_ptl.core.compat.mixin_sable.IPSubLevelPhysicsSystemAccessor;

/**
 * The whole physics step for every dimension at once.
 *
 * Each container's physics step is collected and run together: same phase, same substep, so all dimensions
 * step the shared physics world in lockstep.
 */
public final class IPFusedPhysicsStep {
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * One collected container step: its level, physics system and container.
     */
    private record Entry(ServerLevel level, SubLevelPhysicsSystem system, ServerSubLevelContainer container) {}

    /**
     * Whether the current {@code physicsTick} steps the shared physics world. Only the last Rapier-backed system
     * of a substep does.
     */
    public static boolean stepWorld = true;

    /**
     * The container steps collected while the fused step runs.
     */
    private static final List<Entry> BATCH = new ArrayList<>();

    /**
     * A ship added to a dimension whose physics comes after the dimension that was stepping when it was added.
     */
    private static final class Late {
        /**
         * The ship that was added, and the physics system whose entry it waits for.
         */
        final ServerSubLevel ship;
        final SubLevelPhysicsSystem target;
        /**
         * Whether the ship's last pose was already taken.
         */
        boolean taken;

        Late(final ServerSubLevel ship, final SubLevelPhysicsSystem target) {
            this.ship = ship;
            this.target = target;
        }
    }

    /**
     * Filled by onSubLevelAdded during a fused step, and emptied when that step ends.
     */
    private static final List<Late> LATE_SHIPS = new ArrayList<>();
    /**
     * Non-null only while the batch runs, so onSubLevelAdded ignores additions at any other time.
     */
    @Nullable
    private static List<Entry> CURRENT_ENTRIES;

    /**
     * True from the start to the end of stepAll(server). It makes collect() divert steps and
     * onContainerTick let the container tick stock.
     */
    private static boolean insideStep;

    /**
     * The server and tick already handled, so only the first container tick of a server tick runs the step.
     */
    private static WeakReference<MinecraftServer> consumedTickServer = new WeakReference<>(null);
    /**
     * Paired with consumedTickServer. Starts at -1 so the first tick always runs the step.
     */
    private static int consumedTick = -1;
    /**
     * These flags keep each warning to one line per game session.
     */
    private static boolean loggedPaused;
    private static boolean loggedSubsteps;

    private IPFusedPhysicsStep() {}

    /**
     * Runs the fused step for every container on the first container tick of a server tick.
     *
     * @return {@code true} when the fused step handles this tick, {@code false} when the container ticks stock.
     */
    public static boolean onContainerTick(final ServerSubLevelContainer container) {
        // A call made while the fused step is running, or when our backend is off, falls through
        // to the stock tick, so no second fused step can nest inside the first.
        if (insideStep || !IPPhysicsBackend.isOwnBackendActive()) {
            return false;
        }
        final MinecraftServer server = container.getLevel().getServer();
        final int tick = server.getTickCount();
        // Later containers in the same tick return true without stepping, because stepAll already
        // covered them. Example: at tick 100 the overworld container runs the step, and the nether
        // container at tick 100 returns here. A different server at the same tick count still
        // steps, and the weak reference does not keep an old server reachable.
        if (server == consumedTickServer.get() && tick == consumedTick) {
            return true;
        }
        // The tick is marked as handled before stepping, so if stepAll throws, other containers in
        // this tick do not retry it.
        consumedTickServer = new WeakReference<>(server);
        consumedTick = tick;
        stepAll(server);
        return true;
    }

    /**
     * Pulls one container step into the shared batch instead of stepping it by itself.
     *
     * @return {@code true} when the step was collected.
     */
    public static boolean collect(final SubLevelPhysicsSystem system, final ServerSubLevelContainer container) {
        // Outside a fused step nothing is collected and the system steps by itself.
        if (!insideStep) {
            return false;
        }
        BATCH.add(new Entry(system.getLevel(), system, container));
        return true;
    }

    /**
     * One tick for every dimension: sub-level ticks and removals, each physics system's tick (collecting its
     * step), the fused physics step, then the other observers and the holding chunk maps.
     */
    private static void stepAll(final MinecraftServer server) {
        // Set before any physics system ticks, so their steps reach collect(). The finally block
        // resets it even when a crash report is thrown.
        insideStep = true;
        BATCH.clear();
        try {
            // Levels without a sub-level container are skipped. Every later loop goes over this
            // same list, in server level order.
            final List<ServerSubLevelContainer> containers = new ArrayList<>();
            for (final ServerLevel level : server.getAllLevels()) {
                final ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
                if (container != null) {
                    containers.add(container);
                }
            }
            // Every dimension's sub-level ticks and removals finish before any physics system
            // ticks.
            for (final ServerSubLevelContainer container : containers) {
                container.getAllSubLevels().forEach(SubLevel::tick);
                container.processSubLevelRemovals();
            }
            // Every physics system ticks, paused or not.
            boolean paused = false;
            for (final ServerSubLevelContainer container : containers) {
                for (final SubLevelObserver observer : observers(container)) {
                    if (observer instanceof final SubLevelPhysicsSystem system) {
                        // The paused flag only feeds the log line below; the system still ticks.
                        paused |= system.getPaused();
                        system.tick(container);
                    }
                }
            }
            if (paused && !loggedPaused) {
                loggedPaused = true;
                LOGGER.info(
                    "[IPPhysics] a dimension has physics paused: its phases are skipped, but its bodies keep moving with the shared physics world (logged once)"
                );
            }
            // With nothing collected the fused step is skipped, which also meets stepAll(List)'s
            // need for a non-empty list.
            if (!BATCH.isEmpty()) {
                // An immutable copy is passed, because BATCH is cleared in the finally block.
                stepAll(List.copyOf(BATCH));
            }
            // The other observers and the holding chunk maps run after the fused step, so they see
            // the poses it produced.
            for (final ServerSubLevelContainer container : containers) {
                for (final SubLevelObserver observer : observers(container)) {
                    if (!(observer instanceof SubLevelPhysicsSystem)) {
                        observer.tick(container);
                    }
                }
                container.getHoldingChunkMap().processChanges();
            }
        }
        finally {
            BATCH.clear();
            insideStep = false;
        }
    }

    /**
     * A snapshot of the list: an observer ticking may deregister itself.
     */
    private static java.util.List<SubLevelObserver> observers(final ServerSubLevelContainer container) {
        return java.util.List.copyOf(((IPSubLevelContainerAccessor) (Object) container).ip_getObservers());
    }

    /**
     * Called when a sub-level is added. It only acts during a fused step and for server
     * sub-levels. Example with entries [overworld, nether]: a ship added to the nether while the
     * overworld's phase runs gives byWhom 0 and recv 1, so it is queued. A ship added to the
     * overworld during the nether's phase gives recv 0 < byWhom 1, so it is not queued. Outside
     * guarded() the stepping system is null, so byWhom is -1.
     */
    public static void onSubLevelAdded(final SubLevelPhysicsSystem target, final SubLevel subLevel) {
        if (CURRENT_ENTRIES == null || !(subLevel instanceof final ServerSubLevel shipIn)) {
            return;
        }
        final int byWhom = indexOf(CURRENT_ENTRIES, SubLevelPhysicsSystem.currentlySteppingSystem);
        final int recv = indexOf(CURRENT_ENTRIES, target);
        if (byWhom >= 0 && recv > byWhom) {
            // Held until its target's own phases run.
            LATE_SHIPS.add(new Late(shipIn, target));
        }
    }

    /**
     * Compares by identity and returns -1 when no entry holds the system.
     */
    private static int indexOf(final List<Entry> entries, @Nullable final SubLevelPhysicsSystem system) {
        for (int i = 0; i < entries.size(); i++) {
            if (entries.get(i).system() == system) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Takes the last pose of the late ships queued for {@code target} (all of them when {@code null}); with
     * {@code null}, also copies each ship's logical rotation point into its last pose.
     */
    private static void takeLatePoses(@Nullable final SubLevelPhysicsSystem target) {
        for (final Late late : LATE_SHIPS) {
            // Removed ships are skipped but stay in the list until it is cleared.
            if (late.ship.isRemoved()) {
                continue;
            }
            if (target != null && late.target != target) {
                continue;
            }
            // The taken flag keeps updateLastPose to one call per ship, even though guarded()
            // calls this method before every phase of the target.
            if (!late.taken) {
                late.taken = true;
                late.ship.updateLastPose();
                LOGGER.info(
                    "[IPPhysics] ship {} added to {} during another dimension's physics: its last pose taken as in Sable's order",
                    late.ship.getUniqueId(), late.ship.getLevel().dimension().location()
                );
            }
            // Only on the final pass: the last pose's rotation point is brought in line with the
            // logical pose.
            if (target == null && late.ship.lastPose() instanceof final Pose3d last) {
                last.rotationPoint().set(late.ship.logicalPose().rotationPoint());
            }
        }
    }

    /**
     * Runs the collected steps fused, then settles the late ships.
     */
    private static void stepAll(final List<Entry> entries) {
        // Published so onSubLevelAdded can order systems. The finally block clears it, takes the
        // last pose of every queued ship still pending, and empties the queue even when a phase
        // crashed.
        CURRENT_ENTRIES = entries;
        try {
            stepAllInner(entries);
        }
        finally {
            CURRENT_ENTRIES = null;
            takeLatePoses(null);
            LATE_SHIPS.clear();
        }
    }

    private static void stepAllInner(final List<Entry> entries) {
        // Needs at least one entry.
        final int substeps = entries.get(0).system().getConfig().substepsPerTick;
        // All dimensions use the first one's substep count.
        if (!loggedSubsteps) {
            for (final Entry entry : entries) {
                if (entry.system().getConfig().substepsPerTick != substeps) {
                    loggedSubsteps = true;
                    LOGGER.warn(
                        "[IPPhysics] substeps per tick differ between dimensions; all use {} from {} (logged once)",
                        substeps, entries.get(0).level().dimension().location()
                    );
                    break;
                }
            }
        }
        // One server tick is 1/20 s, split evenly. Example: 4 substeps gives 1/20/4 = 0.0125 s per
        // physicsTick.
        final double timeStep = 1.0 / 20.0 / substeps;

        // Only the last Rapier-backed system steps the shared physics world.
        int liveIndex = -1;
        // Keeps the highest Rapier-backed index. Example: [Rapier, other, Rapier] gives 2. With no
        // Rapier pipeline it stays -1, and no entry steps the world.
        for (int i = 0; i < entries.size(); i++) {
            if (entries.get(i).system().getPipeline() instanceof RapierPhysicsPipeline) {
                liveIndex = i;
            }
        }
        final int live = liveIndex;
        // Read once per step, so hooks registered partway through are only seen from the next
        // step.
        final boolean observe = IPSablePhysicsLoopHooks.any();

        for (final Entry entry : entries) {
            guarded(entry, () -> {
                if (observe) {
                    IPSablePhysicsLoopHooks.before(IPSablePhysicsLoopHooks.Point.HEAD, entry.system(), entry.container(), null, timeStep, null);
                }
                entry.system().getPipeline().prePhysicsTicks();
            });
        }

        // Within each substep, every entry's pre work finishes before any physicsTick, and every
        // physicsTick finishes before any post work. Entries keep their collection order
        // throughout.
        for (int substep = 0; substep < substeps; substep++) {
            for (final Entry entry : entries) {
                ((IPSubLevelPhysicsSystemAccessor) entry.system()).ip_setCurrentSubstep(substep);
                guarded(entry, () -> preSubstep(entry, timeStep, observe));
            }

            // One physicsTick per system in this substep.
            SubLevelPhysicsSystem.IN_PHYSICS_STEP = true;
            int s = 0;
            // The finally block clears IN_PHYSICS_STEP even when a physicsTick crash escapes
            // guarded() as a ReportedException.
            try {
                for (final int last = entries.size(); s < last; s++) {
                    final Entry entry = entries.get(s);
                    // Only the entry at the live index steps the shared world; every other
                    // physicsTick runs with stepWorld false.
                    final boolean full = s == live;
                    guarded(entry, () -> {
                        // Set right before physicsTick and put back to true afterwards, so code
                        // outside this call always reads true.
                        stepWorld = full;
                        try {
                            if (observe) {
                                IPSablePhysicsLoopHooks.before(IPSablePhysicsLoopHooks.Point.STEP, entry.system(), entry.container(), null, timeStep, null);
                            }
                            entry.system().getPipeline().physicsTick(timeStep);
                            if (observe) {
                                IPSablePhysicsLoopHooks.after(IPSablePhysicsLoopHooks.Point.STEP, entry.system(), entry.container(), null, timeStep, null);
                            }
                        }
                        finally {
                            stepWorld = true;
                        }
                    });
                }
            }
            finally {
                SubLevelPhysicsSystem.IN_PHYSICS_STEP = false;
            }

            for (final Entry entry : entries) {
                guarded(entry, () -> postSubstep(entry, timeStep, observe));
            }
        }

        // After postPhysicsTicks, each system's substep is set to the count itself, one past the
        // last index used in the loop.
        for (final Entry entry : entries) {
            guarded(entry, () -> entry.system().getPipeline().postPhysicsTicks());
            ((IPSubLevelPhysicsSystemAccessor) entry.system()).ip_setCurrentSubstep(substeps);
            if (observe) {
                guarded(entry, () -> IPSablePhysicsLoopHooks.after(IPSablePhysicsLoopHooks.Point.TAIL, entry.system(), entry.container(), null, timeStep, null));
            }
        }
    }

    /**
     * The per-substep work before the physics step, for one system.
     */
    private static void preSubstep(final Entry entry, final double timeStep, final boolean observe) {
        // Each loop goes over all sub-levels before the next loop starts. For example, every
        // sub-level's mass is merged before any prePhysicsTick runs. Removal is checked again in
        // each loop.
        final SubLevelPhysicsSystem system = entry.system();
        final ServerSubLevelContainer container = entry.container();

        for (final ServerSubLevel subLevel : container.getAllSubLevels()) {
            if (!subLevel.isRemoved()) {
                if (observe) {
                    IPSablePhysicsLoopHooks.before(IPSablePhysicsLoopHooks.Point.BEGIN, system, container, subLevel, timeStep, null);
                }
                subLevel.prePhysicsTickBegin();
                if (observe) {
                    IPSablePhysicsLoopHooks.after(IPSablePhysicsLoopHooks.Point.BEGIN, system, container, subLevel, timeStep, null);
                }
            }
        }
        for (final ServerSubLevel subLevel : container.getAllSubLevels()) {
            if (!subLevel.isRemoved()) {
                if (observe) {
                    IPSablePhysicsLoopHooks.before(IPSablePhysicsLoopHooks.Point.MASS, system, container, subLevel, timeStep, null);
                }
                subLevel.updateMergedMassData((float) system.getPartialPhysicsTick());
                if (observe) {
                    IPSablePhysicsLoopHooks.after(IPSablePhysicsLoopHooks.Point.MASS, system, container, subLevel, timeStep, null);
                }
            }
        }
        for (final ServerSubLevel subLevel : container.getAllSubLevels()) {
            if (!subLevel.isRemoved()) {
                if (observe) {
                    IPSablePhysicsLoopHooks.before(IPSablePhysicsLoopHooks.Point.PRE, system, container, subLevel, timeStep, null);
                }
                subLevel.prePhysicsTick(system, system.getPhysicsHandle(subLevel), timeStep);
                if (observe) {
                    IPSablePhysicsLoopHooks.after(IPSablePhysicsLoopHooks.Point.PRE, system, container, subLevel, timeStep, null);
                }
            }
        }
        if (observe) {
            IPSablePhysicsLoopHooks.before(IPSablePhysicsLoopHooks.Point.PRE_EVENT, system, container, null, timeStep, null);
        }
        // Fired once per system per substep, after the per-sub-level pre ticks and before the
        // queued forces are applied.
        SableEventPublishPlatform.INSTANCE.prePhysicsTick(system, timeStep);
        if (observe) {
            IPSablePhysicsLoopHooks.after(IPSablePhysicsLoopHooks.Point.PRE_EVENT, system, container, null, timeStep, null);
        }
        for (final ServerSubLevel subLevel : container.getAllSubLevels()) {
            if (!subLevel.isRemoved()) {
                if (observe) {
                    IPSablePhysicsLoopHooks.before(IPSablePhysicsLoopHooks.Point.FORCES, system, container, subLevel, timeStep, null);
                }
                subLevel.applyQueuedForces(system, system.getPhysicsHandle(subLevel), timeStep);
                if (observe) {
                    IPSablePhysicsLoopHooks.after(IPSablePhysicsLoopHooks.Point.FORCES, system, container, subLevel, timeStep, null);
                }
            }
        }
    }

    /**
     * The per-substep work after the physics step, for one system.
     */
    private static void postSubstep(final Entry entry, final double timeStep, final boolean observe) {
        // Runs in this order for each system: removals, pose update, queued wake-ups, then the
        // post event.
        final SubLevelPhysicsSystem system = entry.system();
        final ServerSubLevelContainer container = entry.container();
        final IPSubLevelPhysicsSystemAccessor access = (IPSubLevelPhysicsSystemAccessor) system;
        if (observe) {
            IPSablePhysicsLoopHooks.before(IPSablePhysicsLoopHooks.Point.REMOVALS, system, container, null, timeStep, null);
        }
        container.processSubLevelRemovals();
        if (observe) {
            IPSablePhysicsLoopHooks.after(IPSablePhysicsLoopHooks.Point.REMOVALS, system, container, null, timeStep, null);
        }
        if (observe) {
            IPSablePhysicsLoopHooks.before(IPSablePhysicsLoopHooks.Point.POSES, system, container, null, timeStep, null);
        }
        access.ip_updateAllPoses(container);
        if (observe) {
            IPSablePhysicsLoopHooks.after(IPSablePhysicsLoopHooks.Point.POSES, system, container, null, timeStep, null);
        }
        // Queued wake-ups are dispatched, then the queue is cleared.
        final Collection<ArbitraryPhysicsObject> wakeUps
            = access.ip_getQueuedWakeUps();
        for (final ArbitraryPhysicsObject object : wakeUps) {
            if (observe) {
                IPSablePhysicsLoopHooks.before(IPSablePhysicsLoopHooks.Point.WAKE, system, container, null, timeStep, object);
            }
            object.wakeUp();
            if (observe) {
                IPSablePhysicsLoopHooks.after(IPSablePhysicsLoopHooks.Point.WAKE, system, container, null, timeStep, object);
            }
        }
        wakeUps.clear();
        if (observe) {
            IPSablePhysicsLoopHooks.before(IPSablePhysicsLoopHooks.Point.POST_EVENT, system, container, null, timeStep, null);
        }
        SableEventPublishPlatform.INSTANCE.postPhysicsTick(system, timeStep);
        if (observe) {
            IPSablePhysicsLoopHooks.after(IPSablePhysicsLoopHooks.Point.POST_EVENT, system, container, null, timeStep, null);
        }
    }

    /**
     * Runs a phase with the entry's system as the currently stepping one; an exception becomes a crash report
     * naming the entry's dimension.
     */
    private static void guarded(final Entry entry, final Runnable phase) {
        // Before any phase of an entry, the queued ships that target its system get their last
        // pose taken, so a ship added by an earlier dimension is settled before its own dimension
        // next runs.
        if (!LATE_SHIPS.isEmpty()) {
            takeLatePoses(entry.system());
        }
        // This is what onSubLevelAdded reads as the system doing the adding. It is cleared in the
        // finally block, so no value leaks out of the phase.
        SubLevelPhysicsSystem.currentlySteppingSystem = entry.system();
        try {
            phase.run();
        }
        catch (final Exception e) {
            // Only Exceptions are wrapped; Errors pass through unchanged.
            final CrashReport report = CrashReport.forThrowable(e, "Sable ticking physics (fused step)");
            final CrashReportCategory category = report.addCategory("Current physics state");
            category.setDetail("Dimension", entry.level().dimension());
            throw new ReportedException(report);
        }
        finally {
            SubLevelPhysicsSystem.currentlySteppingSystem = null;
        }
    }
}
