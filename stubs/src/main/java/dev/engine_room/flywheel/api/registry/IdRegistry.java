// Stand-in for Flywheel's IdRegistry: values registered under ids, looked up either way.
package dev.engine_room.flywheel.api.registry;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

public class IdRegistry<T> {
    private final Map<ResourceLocation, T> values = new LinkedHashMap<>();

    /**
     * A reused id replaces its value in this stub, while Flywheel's registry throws instead.
     */
    public <S extends T> S register(ResourceLocation id, S value) {
        values.put(id, value);
        return value;
    }

    @Nullable
    public T get(ResourceLocation id) {
        return values.get(id);
    }

    @Nullable
    public ResourceLocation getId(T value) {
        return values.entrySet().stream().filter(e -> e.getValue() == value).map(Map.Entry::getKey).findFirst().orElse(null);
    }
}
