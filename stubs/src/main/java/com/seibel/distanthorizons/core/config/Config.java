// Stand-in for Distant Horizons' Config: the client options the mod reads, with DH's defaults.
package com.seibel.distanthorizons.core.config;

/**
 * Only the in-code defaults live here; no config file is read, unlike Distant Horizons, which
 * loads the player's saved options.
 */
public final class Config {
    private Config() {
    }

    public static final class Client {
        public static final ConfigEntry<Boolean> quickEnableRendering = new ConfigEntry<>(true);

        public static final class Advanced {
            public static final class Graphics {
                public static final class Quality {
                    public static final ConfigEntry<Integer> lodChunkRenderDistanceRadius = new ConfigEntry<>(128);
                    public static final ConfigEntry<Boolean> ditherDhFade = new ConfigEntry<>(true);
                }
            }

            public static final class Debugging {
                public static final ConfigEntry<Boolean> lodOnlyMode = new ConfigEntry<>(false);
            }
        }
    }
}
