/*
 * Keeps a weakly held, lazily created table per level, each mapping long keys to values whose type
 * the caller chooses. It also keeps a per-thread level that enterVisual sets and visualLevel
 * reads. The outer map and each table are wrapped as synchronized, so they can be reached from
 * more than one thread.
 */
package velretix.imm_ptl.core.compat.sable_integration;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMaps;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * Per-level side tables of ship poses, and the level the current thread is rendering or
 * picking in.
 */
public final class IPSablePlotPoses {
    /** one table per level, held weakly. */
    private static final Map<Level, Long2ObjectMap<Object>> TABLES =
        Collections.synchronizedMap(new WeakHashMap<>());

    /** level of whatever render/pick phase this thread is in, else null. */
    private static final ThreadLocal<Level> VISUAL_LEVEL = new ThreadLocal<>();

    private IPSablePlotPoses() {}

    /**
     * Publishes the level whose geometry the current render/pick phase of this thread stands in.
     */
    public static void enterVisual(Level level) {
        // The value stays set on this thread until the next call; passing null makes visualLevel
        // fall back to the client world.
        VISUAL_LEVEL.set(level);
    }

    /**
     * The level this thread is currently rendering or picking inside, falling back to the
     * client's own world when none was published.
     */
    @Nullable
    public static Level visualLevel() {
        Level level = VISUAL_LEVEL.get();
        // This can still be null when the client has no world loaded.
        return level != null ? level : Minecraft.getInstance().level;
    }

    /**
     * The synchronized table of a level, created on first use.
     */
    @SuppressWarnings("unchecked")
    public static <T> Long2ObjectMap<T> tableOf(Level level) {
        // The cast is unchecked, so every caller of one level's table must agree on T. A table
        // created here is kept under its level for reuse by later calls.
        return (Long2ObjectMap<T>) TABLES.computeIfAbsent(level,
            l -> Long2ObjectMaps.synchronize(new Long2ObjectOpenHashMap<>()));
    }
}
