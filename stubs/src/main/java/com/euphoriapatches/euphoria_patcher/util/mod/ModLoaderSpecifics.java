// Stand-in for Euphoria Patcher's ModLoaderSpecifics: the id of the dimension the client is in (the
// level being drawn), or null without one.
package com.euphoriapatches.euphoria_patcher.util.mod;

import net.minecraft.client.Minecraft;

public final class ModLoaderSpecifics {
    private ModLoaderSpecifics() {
    }

    public static String getCurrentDimensionStatic() {
        Minecraft minecraft = Minecraft.getInstance();
        return minecraft.level == null ? null : minecraft.level.dimension().location().toString();
    }
}
