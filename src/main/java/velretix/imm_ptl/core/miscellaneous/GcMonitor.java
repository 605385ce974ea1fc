/*
 * Watches the client's memory: after each client tick, when the heap in use stays above nine
 * tenths of the largest heap after a garbage collection, it warns once, until memory recovers.
 */
package velretix.imm_ptl.core.miscellaneous;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;

import net.neoforged.neoforge.common.NeoForge;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import velretix.imm_ptl.core.IPGlobal;

public final class GcMonitor {
    private static final Logger LOGGER = LoggerFactory.getLogger(GcMonitor.class);
    private static final double LOW_MEMORY_SHARE = 0.9;

    private static long lastCollectionCount;
    private static boolean memoryLow;

    private GcMonitor() {
    }

    public static void initClient() {
        NeoForge.EVENT_BUS.addListener(IPGlobal.PostClientTickEvent.class, e -> update());
    }

    private static void update() {
        long collections = 0;
        for (GarbageCollectorMXBean bean : ManagementFactory.getGarbageCollectorMXBeans()) {
            collections += Math.max(0, bean.getCollectionCount());
        }
        if (collections == lastCollectionCount) {
            return;
        }
        lastCollectionCount = collections;
        Runtime runtime = Runtime.getRuntime();
        double used = (double) (runtime.totalMemory() - runtime.freeMemory()) / runtime.maxMemory();
        boolean low = used > LOW_MEMORY_SHARE;
        if (low && !memoryLow) {
            LOGGER.warn("Memory is low after garbage collection ({}% of the heap in use); portals may stutter", Math.round(used * 100));
        }
        memoryLow = low;
    }
}
