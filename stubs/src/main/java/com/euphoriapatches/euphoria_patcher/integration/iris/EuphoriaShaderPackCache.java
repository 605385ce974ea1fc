// Stand-in for Euphoria Patcher's EuphoriaShaderPackCache: the shader packs it keeps per dimension,
// each loaded from the folder of the pack Iris has in use, and the swap that makes a dimension's pack
// Iris's current one (Euphoria writes Iris's field directly, without a reload).
package com.euphoriapatches.euphoria_patcher.integration.iris;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import net.irisshaders.iris.Iris;
import net.irisshaders.iris.shaderpack.ShaderPack;

public final class EuphoriaShaderPackCache {
    private static final Map<String, ShaderPack> PACKS = new HashMap<>();

    private EuphoriaShaderPackCache() {
    }

    /** The pack kept for the dimension, or null before it was first swapped to. */
    public static ShaderPack packOf(String dimension) {
        return PACKS.get(dimension);
    }

    /** Makes the dimension's pack Iris's current one; false when no pack is in use. */
    public static boolean swapToDimension(String dimension) {
        ShaderPack current = Iris.getCurrentPack().orElse(null);
        if (current == null || dimension == null) {
            return false;
        }
        ShaderPack pack = PACKS.computeIfAbsent(dimension, d -> {
            try {
                return new ShaderPack(current.getRoot(), current.getEnvironmentDefines(), false);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
        try {
            Field field = Iris.class.getDeclaredField("currentPack");
            field.setAccessible(true);
            field.set(null, pack);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return pack != current;
    }
}
