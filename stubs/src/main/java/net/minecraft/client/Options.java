// Stand-in for Minecraft's Options: the game options object and its shared value labels.
package net.minecraft.client;

import net.minecraft.network.chat.Component;

public class Options {
    /** "caption: value" for a number option. */
    public static Component genericValueLabel(Component caption, int value) {
        return Component.translatable("options.generic_value", caption, Component.literal(Integer.toString(value)));
    }
}
