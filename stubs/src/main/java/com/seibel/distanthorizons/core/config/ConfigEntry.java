// Stand-in for Distant Horizons' config entry: a value with its default.
package com.seibel.distanthorizons.core.config;

public class ConfigEntry<T> {
    private T value;

    public ConfigEntry(T value) {
        this.value = value;
    }

    public T get() {
        return value;
    }

    public void set(T value) {
        this.value = value;
    }
}
