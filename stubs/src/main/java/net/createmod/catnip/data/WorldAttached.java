// Stand-in for Catnip's WorldAttached: one value per level, made on first use.
package net.createmod.catnip.data;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Function;

import net.minecraft.world.level.LevelAccessor;

public class WorldAttached<T> {
    private final Map<LevelAccessor, T> attached = new WeakHashMap<>();
    private final Function<LevelAccessor, T> factory;

    public WorldAttached(Function<LevelAccessor, T> factory) {
        this.factory = factory;
    }

    public T get(LevelAccessor level) {
        return attached.computeIfAbsent(level, factory);
    }
}
