// Stand-in for Flywheel's LevelAttached: one value per level, made on first use and dropped with the
// level (a cache with weak keys).
package dev.engine_room.flywheel.lib.util;

import java.util.function.Function;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import net.minecraft.world.level.LevelAccessor;

public class LevelAttached<T> {
    private final LoadingCache<LevelAccessor, T> cache;

    public LevelAttached(Function<LevelAccessor, T> factory) {
        this.cache = CacheBuilder.newBuilder().weakKeys().build(CacheLoader.from(factory::apply));
    }

    public T get(LevelAccessor level) {
        return cache.getUnchecked(level);
    }
}
