// Stand-in for Create: Atmospherics' seasonal foliage binder: when the season's foliage colours
// change, and when the client's level changes, it has every chunk rebuilt with the colours bound.
// It returns the season bound.
package com.enzonic.aeronauticswinds.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;

public final class SeasonalFoliageBinder {
    public static int season;
    private static int boundSeason = -1;
    private static ClientLevel boundLevel;

    private SeasonalFoliageBinder() {
    }

    public static int bindIfNeeded() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null) {
            boundLevel = null;
            return boundSeason;
        }
        if (boundLevel == minecraft.level && season != boundSeason) {
            minecraft.levelRenderer.allChanged();
        }
        if (boundLevel != minecraft.level) {
            boundLevel = minecraft.level;
            minecraft.levelRenderer.allChanged();
        }
        boundSeason = season;
        return boundSeason;
    }
}
