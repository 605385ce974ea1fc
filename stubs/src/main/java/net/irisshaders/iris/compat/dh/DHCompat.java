// Stand-in for Iris's DHCompat: whether Distant Horizons draws LODs with the pack, and how far.
package net.irisshaders.iris.compat.dh;

import com.seibel.distanthorizons.core.config.Config;

import net.neoforged.fml.loading.LoadingModList;

public final class DHCompat {
    private DHCompat() {
    }

    /** Distant Horizons is loaded and its rendering is on. */
    public static boolean hasRenderingEnabled() {
        return LoadingModList.get() != null && LoadingModList.get().getModFileById("distanthorizons") != null
            && Config.Client.quickEnableRendering.get();
    }

    /** Distant Horizons' render distance in blocks. */
    public static int getRenderDistance() {
        return Config.Client.Advanced.Graphics.Quality.lodChunkRenderDistanceRadius.get() * 16;
    }
}
