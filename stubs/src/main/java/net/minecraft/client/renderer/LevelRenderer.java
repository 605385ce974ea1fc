// Stand-in for Minecraft's LevelRenderer: one per client level it draws; it keeps the level it was
// given and draws nothing.
package net.minecraft.client.renderer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;

import org.jetbrains.annotations.Nullable;

public class LevelRenderer {
    @Nullable
    private ClientLevel level;

    public LevelRenderer(Minecraft minecraft) {
    }

    public void setLevel(@Nullable ClientLevel level) {
        this.level = level;
    }
}
