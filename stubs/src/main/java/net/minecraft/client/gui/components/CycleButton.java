// Stand-in for Minecraft's CycleButton: a button that steps through a list of values on each
// press and hands the new value on at once.
package net.minecraft.client.gui.components;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.network.chat.Component;

public class CycleButton<T> extends AbstractWidget {
    private final List<T> values;
    private final Function<T, Component> label;
    private final Consumer<T> onValueChange;
    private T value;

    public CycleButton(int width, List<T> values, T value, Function<T, Component> label, Consumer<T> onValueChange) {
        super(width, 20, label.apply(value));
        this.values = values;
        this.value = value;
        this.label = label;
        this.onValueChange = onValueChange;
    }

    /** A click: the next value, wrapping round; an inactive button ignores it. */
    public void onPress() {
        if (!active) {
            return;
        }
        value = values.get((values.indexOf(value) + 1) % values.size());
        setMessage(label.apply(value));
        onValueChange.accept(value);
    }

    public T getValue() {
        return value;
    }
}
