// Stand-in for Distant Horizons' config value API.
package com.seibel.distanthorizons.api.interfaces.config;

public interface IDhApiConfigValue<T> {
    T getValue();
}
