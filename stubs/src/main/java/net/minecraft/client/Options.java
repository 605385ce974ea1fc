// Stand-in for Minecraft's Options: the game options object (the render distance) and its shared
// value labels.
package net.minecraft.client;

import net.minecraft.network.chat.Component;

public class Options {
    private int renderDistance = 12;

    /** The render distance in chunks. */
    public int getEffectiveRenderDistance() {
        return renderDistance;
    }

    public void setRenderDistance(int chunks) {
        renderDistance = chunks;
    }

    /** "caption: value" for a number option. */
    public static Component genericValueLabel(Component caption, int value) {
        return Component.translatable("options.generic_value", caption, Component.literal(Integer.toString(value)));
    }
}
