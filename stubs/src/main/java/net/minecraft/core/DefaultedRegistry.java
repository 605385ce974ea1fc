// Stand-in for Minecraft's DefaultedRegistry: the values of one kind by id. The bootstrap loads the
// class whose values register themselves (as the game's Bootstrap does) before the first look-up.
package net.minecraft.core;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

public class DefaultedRegistry<T> {
    private final Map<ResourceLocation, T> values = new HashMap<>();
    private final Runnable bootstrap;
    private final java.util.function.Supplier<T> defaultValue;

    public DefaultedRegistry(Runnable bootstrap) {
        this(bootstrap, () -> null);
    }

    /** A registry whose get gives the default value for an unknown id. */
    public DefaultedRegistry(Runnable bootstrap, java.util.function.Supplier<T> defaultValue) {
        this.bootstrap = bootstrap;
        this.defaultValue = defaultValue;
    }

    public T get(ResourceLocation id) {
        return getOptional(id).orElseGet(defaultValue);
    }

    public Optional<T> getOptional(ResourceLocation id) {
        bootstrap.run();
        return Optional.ofNullable(values.get(id));
    }

    /** The id the value is registered under, or null. */
    public ResourceLocation getKey(T value) {
        bootstrap.run();
        return values.entrySet().stream().filter(e -> e.getValue() == value).map(Map.Entry::getKey).findFirst().orElse(null);
    }

    /** Adds a value under its id, as Registry.register does. */
    public T register(ResourceLocation id, T value) {
        values.put(id, value);
        return value;
    }
}
