/*
 * Watches threads that call beat and logs their stacks when one stops beating for a while; init
 * makes the server thread beat once per server tick. init registers that tick listener and starts
 * a daemon that wakes every 500 ms, compares each thread's last beat with the clock, and reports
 * gaps of three seconds or more. Each report gives heap use, total GC time and the stack of the
 * stalled thread, followed by every other beating thread. Reports for one thread are spaced at
 * least five seconds apart and capped per stall. They are skipped while the server is paused or
 * the thread is parked waiting for its next tick.
 */
package velretix.imm_ptl.core.compat;

import com.mojang.logging.LogUtils;

import java.lang.management.ManagementFactory;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import net.minecraft.server.MinecraftServer;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import org.slf4j.Logger;

/**
 * If a ticking thread stops ticking, it writes down what the ticking threads were doing.
 */
public final class IPStallRecorder {

    private static final Logger LOGGER = LogUtils.getLogger();

    private static final long STALL_MS = 3000;
    private static final long REPEAT_MS = 5000;
    /**
     * Bounds the reports for one continuous stall; the count is cleared once the thread beats
     * again within STALL_MS.
     */
    private static final int MAX_REPORTS = 8;
    private static final int MAX_FRAMES = 70;

    /**
     * Last beat time per thread in wall-clock milliseconds; any thread that calls beat is watched,
     * and the watcher drops threads that have died.
     */
    private static final ConcurrentHashMap<Thread, Long> LAST_BEAT = new ConcurrentHashMap<>();

    private IPStallRecorder() {
    }

    private static boolean isOn() {
        // On when the system property is set, or when the ip_aeronautics mod is loaded with a
        // version string containing '-'.
        return Boolean.getBoolean("ip_aeronautics.debug.stalls") || isTestJar();
    }

    public static boolean isTestJar() {
        // False when that mod is not loaded.
        return ModList.get().getModContainerById("ip_aeronautics")
            .map(mod -> mod.getModInfo().getVersion().toString().contains("-")).orElse(false);
    }

    public static void init() {
        // When off, neither the tick listener nor the watcher thread is created.
        if (!isOn()) {
            return;
        }
        NeoForge.EVENT_BUS.addListener(ServerTickEvent.Post.class, event -> beat());
        Thread daemon = new Thread(IPStallRecorder::watch, "IP stall recorder");
        // A daemon thread, so the endless watcher loop does not keep the JVM alive at shutdown.
        daemon.setDaemon(true);
        daemon.start();
        LOGGER.info("[IPStall] recording stalls of over {} ms", STALL_MS);
    }

    public static void beat() {
        LAST_BEAT.put(Thread.currentThread(), System.currentTimeMillis());
    }

    private static void watch() {
        ConcurrentHashMap<Thread, Long> lastReport = new ConcurrentHashMap<>();
        ConcurrentHashMap<Thread, Integer> reports = new ConcurrentHashMap<>();
        try {
            while (true) {
                Thread.sleep(500);
                long now = System.currentTimeMillis();
                for (Map.Entry<Thread, Long> entry : LAST_BEAT.entrySet()) {
                    Thread thread = entry.getKey();
                    if (!thread.isAlive()) {
                        LAST_BEAT.remove(thread);
                        continue;
                    }
                    long stalled = now - entry.getValue();
                    // A thread that has recovered, or a paused server thread, gets its report
                    // count cleared, so a later stall may be reported MAX_REPORTS times again.
                    if (stalled < STALL_MS || isPausedServer(thread)) {
                        reports.remove(thread);
                        continue;
                    }
                    // Example: for a thread stalled since t=0, the first report comes at about
                    // t=3000 ms. After that it comes no sooner than 5000 ms after each report,
                    // until the ninth attempt exceeds MAX_REPORTS. The count is merged only after
                    // the spacing and idle checks pass, so skipped rounds do not use up reports.
                    if (now - lastReport.getOrDefault(thread, 0L) < REPEAT_MS
                        || isIdle(thread)
                        || reports.merge(thread, 1, Integer::sum) > MAX_REPORTS) {
                        continue;
                    }
                    lastReport.put(thread, now);
                    report(thread, stalled);
                }
            }
        } catch (InterruptedException ignored) {
        } catch (Throwable t) {
            // Any unexpected error ends the watcher for good after one warning; stalls are no
            // longer recorded from then on.
            LOGGER.warn("[IPStall] stopped: {}", t.toString());
        }
    }

    private static boolean isPausedServer(Thread thread) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        return server != null && server.getRunningThread() == thread && server.isPaused();
    }

    // A thread waiting for its next tick is not stuck.
    private static boolean isIdle(Thread thread) {
        // Only a WAITING or TIMED_WAITING thread can qualify, and only its top 14 frames are
        // searched; a RUNNABLE or BLOCKED thread is always reported.
        Thread.State state = thread.getState();
        return (state == Thread.State.WAITING || state == Thread.State.TIMED_WAITING)
            && Arrays.stream(thread.getStackTrace())
            .limit(14)
            .anyMatch(frame -> frame.getMethodName().equals("waitUntilNextTick")
                || frame.getMethodName().equals("managedBlock"));
    }

    private static void report(Thread stalled, long ms) {
        StringBuilder text = new StringBuilder();
        Runtime runtime = Runtime.getRuntime();
        // Cumulative collection time of all collectors since JVM start; getCollectionTime returns
        // -1 when unsupported, which is clamped to 0 here.
        long gcMs = ManagementFactory.getGarbageCollectorMXBeans().stream()
            .mapToLong(bean -> Math.max(0, bean.getCollectionTime())).sum();
        text.append(String.format(
            "%s has not ticked for %d ms; heap %d of %d MB, %d ms in GC so far",
            stalled.getName(), ms,
            (runtime.totalMemory() - runtime.freeMemory()) / (1024 * 1024),
            runtime.maxMemory() / (1024 * 1024), gcMs
        ));

        append(text, stalled);
        // Lists every other beating thread after the stalled one, so a stall caused by waiting on
        // another of them shows both sides.
        for (Thread other : LAST_BEAT.keySet()) {
            if (other != stalled) {
                append(text, other);
            }
        }
        LOGGER.warn("[IPStall] {}", text);
    }

    private static void append(StringBuilder text, Thread thread) {
        // Per thread: name and state, then at most MAX_FRAMES frames, each on its own indented
        // line.
        text.append("\n  ").append(thread.getName()).append(' ').append(thread.getState()).append(":\n")
            .append(Arrays.stream(thread.getStackTrace())
                .limit(MAX_FRAMES)
                .map(frame -> "    at " + frame)
                .collect(Collectors.joining("\n")));
    }
}
