// Stand-in for Minecraft's MultiLineTextWidget: wrapped text with a colour and alignment.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;

/**
 * Draws nothing in this stub; it only keeps its size, colour and alignment.
 */
public class MultiLineTextWidget extends AbstractWidget {
    private final Font font;
    private int maxWidth = Integer.MAX_VALUE;
    private boolean centered;
    private int color = 0xFFFFFF;

    public MultiLineTextWidget(Component message, Font font) {
        super(font.width(message), font.lineHeight, message);
        this.font = font;
    }

    public MultiLineTextWidget setMaxWidth(int maxWidth) {
        this.maxWidth = maxWidth;
        this.width = Math.min(width, maxWidth);
        this.height = font.split(getMessage(), maxWidth).size() * font.lineHeight;
        return this;
    }

    public MultiLineTextWidget setCentered(boolean centered) {
        this.centered = centered;
        return this;
    }

    public MultiLineTextWidget setColor(int color) {
        this.color = color;
        return this;
    }

    public boolean isCentered() {
        return centered;
    }

    public int getColor() {
        return color;
    }
}
