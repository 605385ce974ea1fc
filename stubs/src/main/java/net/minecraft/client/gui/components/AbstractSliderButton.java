// Stand-in for Minecraft's AbstractSliderButton: a slider whose value runs from 0 to 1.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

public abstract class AbstractSliderButton extends AbstractWidget {
    protected double value;

    protected AbstractSliderButton(int width, int height, Component message, double value) {
        super(width, height, message);
        this.value = value;
    }

    /** A drag to the given position (clamped to 0..1); an inactive slider ignores it. */
    public void setValue(double value) {
        if (!active) {
            return;
        }
        this.value = Math.max(0.0, Math.min(1.0, value));
        applyValue();
        updateMessage();
    }

    protected abstract void updateMessage();

    protected abstract void applyValue();
}
