// Stand-in for Minecraft's AbstractWidget: a widget's box, message and active flag.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

/**
 * Holds no x or y position, unlike Minecraft's AbstractWidget, which does.
 */
public abstract class AbstractWidget {
    public boolean active = true;
    public boolean visible = true;
    protected int width;
    protected int height;
    private Component message;

    protected AbstractWidget(int width, int height, Component message) {
        this.width = width;
        this.height = height;
        this.message = message;
    }

    public Component getMessage() {
        return message;
    }

    public void setMessage(Component message) {
        this.message = message;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
