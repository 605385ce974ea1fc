// Stand-in for Euphoria Patcher's DimensionShaderRefresh: before Iris prepares its pipeline it
// compares the player's dimension with the one the shaders were built for and swaps (rebuilds)
// them when it changed (the mod checks after each client tick). It keeps the dimension built for
// and how many rebuilds it did.
package com.euphoriapatches.euphoria_patcher.integration.iris;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

@Mod(value = "euphoria_patcher", dist = Dist.CLIENT)
public final class DimensionShaderRefresh {
    private static String builtFor;
    private static int rebuilds;

    public DimensionShaderRefresh() {
        NeoForge.EVENT_BUS.addListener(ClientTickEvent.Post.class, event -> beforePreparePipeline());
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
