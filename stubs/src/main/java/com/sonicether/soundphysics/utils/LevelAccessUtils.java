// Stand-in for Sound Physics Remastered's LevelAccessUtils: the client level its sound thread
// reads, taken from the client.
package com.sonicether.soundphysics.utils;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;

public final class LevelAccessUtils {
    private LevelAccessUtils() {
    }

    public static ClientLevel getClientLevelProxy() {
        Minecraft minecraft = Minecraft.getInstance();
        return minecraft.level;
    }
}
