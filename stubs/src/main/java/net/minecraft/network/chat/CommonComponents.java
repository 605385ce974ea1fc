// Stand-in for Minecraft's CommonComponents: the shared ON/OFF and separator texts.
package net.minecraft.network.chat;

public final class CommonComponents {
    public static final Component OPTION_ON = Component.translatable("options.on");
    public static final Component OPTION_OFF = Component.translatable("options.off");

    private CommonComponents() {}

    public static Component optionStatus(boolean on) {
        return on ? OPTION_ON : OPTION_OFF;
    }

    /** "caption: value", as a full option label. */
    public static MutableComponent optionNameValue(Component caption, Component value) {
        return Component.translatable("options.generic_value", caption, value);
    }
}
