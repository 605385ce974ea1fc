// Stand-in for Minecraft's LevelRenderer: one per client level it draws; it keeps the level it was
// given and draws nothing.
package net.minecraft.client.renderer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;

import org.jetbrains.annotations.Nullable;

public class LevelRenderer {
    @Nullable
    private ClientLevel level;
    private int fullRebuilds;

    public LevelRenderer(Minecraft minecraft) {
    }

    public void setLevel(@Nullable ClientLevel level) {
        this.level = level;
    }

    /** Marks every section of the level for a rebuild; it counts these full rebuilds. */
    public void allChanged() {
        fullRebuilds++;
    }

    public int fullRebuilds() {
        return fullRebuilds;
    }
}
