// Stand-in for Euphoria Patcher's DimensionShaderRefresh: before Iris prepares its pipeline it
// compares the player's dimension with the one the shaders were built for and swaps (rebuilds)
// them when it changed. It keeps the dimension built for and how many rebuilds it did.
package com.euphoriapatches.euphoria_patcher.integration.iris;

import net.minecraft.client.Minecraft;

public final class DimensionShaderRefresh {
    private static String builtFor;
    private static int rebuilds;

    private DimensionShaderRefresh() {
    }

    public static void beforePreparePipeline() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null) {
            return;
        }
        String dimension = minecraft.level.dimension().location().toString();
        if (builtFor != null && !builtFor.equals(dimension)) {
            applySwap(dimension, false);
        }
        builtFor = dimension;
    }

    public static void applySwap(String dimension, boolean fastPath) {
        builtFor = dimension;
        rebuilds++;
    }

    public static int rebuilds() {
        return rebuilds;
    }
}
