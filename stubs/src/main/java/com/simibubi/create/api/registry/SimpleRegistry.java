// Stand-in for Create's SimpleRegistry: values registered by key (a block, ...).
package com.simibubi.create.api.registry;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

public class SimpleRegistry<K, V> {
    private final Map<K, V> values = new HashMap<>();

    public static <K, V> SimpleRegistry<K, V> create() {
        return new SimpleRegistry<>();
    }

    public void register(K key, V value) {
        if (values.putIfAbsent(key, value) != null) {
            throw new IllegalArgumentException("Already registered: " + key);
        }
    }

    @Nullable
    public V get(K key) {
        return values.get(key);
    }
}
