// Stand-in for Minecraft's Style: the colour and bold flag a component is drawn with.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

import org.jetbrains.annotations.Nullable;

public final class Style {
    public static final Style EMPTY = new Style(null, false);

    @Nullable
    private final Integer color;
    private final boolean bold;

    private Style(@Nullable Integer color, boolean bold) {
        this.color = color;
        this.bold = bold;
    }

    /** The RGB colour, or null for the default colour. */
    @Nullable
    public Integer getColor() {
        return color;
    }

    public boolean isBold() {
        return bold;
    }

    public Style withColor(int rgb) {
        return new Style(rgb, bold);
    }

    public Style withBold(boolean bold) {
        return new Style(color, bold);
    }

    public Style applyFormat(ChatFormatting format) {
        if (format == ChatFormatting.RESET) {
            return EMPTY;
        }
        if (format.isColor()) {
            return withColor(format.getColor());
        }
        return format == ChatFormatting.BOLD ? withBold(true) : this;
    }
}
