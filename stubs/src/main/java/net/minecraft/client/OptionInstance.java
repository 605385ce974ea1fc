// Stand-in for Minecraft's OptionInstance: one option's caption, value set, current value,
// tooltip and change callback, and the widget that edits it: a cycle button that sets the value
// on each press, or a slider that keeps its value until applyUnsavedValue.
package net.minecraft.client;

import com.mojang.serialization.Codec;

import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

public final class OptionInstance<T> {
    public static final Enum<Boolean> BOOLEAN_VALUES = new Enum<>(List.of(Boolean.TRUE, Boolean.FALSE), Codec.BOOL);

    private final Component caption;
    private final TooltipSupplier<T> tooltip;
    private final CaptionBasedToString<T> toString;
    private final ValueSet<T> values;
    private final Consumer<T> onValueUpdate;
    private T value;

    public OptionInstance(String captionKey, TooltipSupplier<T> tooltip, CaptionBasedToString<T> toString,
                          ValueSet<T> values, T initialValue, Consumer<T> onValueUpdate) {
        this.caption = Component.translatable(captionKey);
        this.tooltip = tooltip;
        this.toString = toString;
        this.values = values;
        this.value = initialValue;
        this.onValueUpdate = onValueUpdate;
    }

    public T get() {
        return value;
    }

    /** Takes a valid new value and reports it to the change callback. */
    public void set(T newValue) {
        // An invalid value is ignored and the current one kept, whereas Minecraft's option logs an
        // error and falls back to its initial value.
        if (!values.isValid(newValue) || Objects.equals(value, newValue)) {
            return;
        }
        value = newValue;
        onValueUpdate.accept(newValue);
    }

    public Component getCaption() {
        return caption;
    }

    public ValueSet<T> values() {
        return values;
    }

    @Nullable
    public Tooltip getTooltip() {
        return tooltip.apply(value);
    }

    public Component getLabel(T shown) {
        return toString.toString(caption, shown);
    }

    public AbstractWidget createButton(Options options, int x, int y, int width) {
        // The options, x and y arguments are ignored and the widget gets no position, whereas
        // Minecraft's option places its widget at x and y.
        return values.createButton(this, width);
    }

    @FunctionalInterface
    public interface TooltipSupplier<T> {
        @Nullable
        Tooltip apply(T value);
    }

    @FunctionalInterface
    public interface CaptionBasedToString<T> {
        Component toString(Component caption, T value);
    }

    public interface ValueSet<T> {
        boolean isValid(T value);

        AbstractWidget createButton(OptionInstance<T> option, int width);
    }

    /** A fixed list of values, cycled in order; the codec gives each value's text form. */
    public record Enum<T>(List<T> values, Codec<T> codec) implements ValueSet<T> {
        @Override
        public boolean isValid(T value) {
            return values.contains(value);
        }

        @Override
        public AbstractWidget createButton(OptionInstance<T> option, int width) {
            return new CycleButton<>(width, values, option.get(),
                v -> CommonComponents.optionNameValue(option.caption, option.getLabel(v)), option::set);
        }
    }

    public record IntRange(int minInclusive, int maxInclusive) implements ValueSet<Integer> {
        @Override
        public boolean isValid(Integer value) {
            return value != null && value >= minInclusive && value <= maxInclusive;
        }

        @Override
        public AbstractWidget createButton(OptionInstance<Integer> option, int width) {
            return new OptionInstanceSliderButton(option, this, width);
        }
    }

    /** The slider of an IntRange option: its value reaches the option only on applyUnsavedValue. */
    public static final class OptionInstanceSliderButton extends AbstractSliderButton {
        private final OptionInstance<Integer> option;
        private final IntRange range;
        @Nullable
        private Integer unsaved;

        OptionInstanceSliderButton(OptionInstance<Integer> option, IntRange range, int width) {
            super(width, 20, option.getLabel(option.get()), toFraction(range, option.get()));
            this.option = option;
            this.range = range;
        }

        private static double toFraction(IntRange range, int value) {
            int span = range.maxInclusive() - range.minInclusive();
            return span == 0 ? 0.0 : (value - range.minInclusive()) / (double) span;
        }

        public int getIntValue() {
            return (int) Math.round(range.minInclusive() + value * (range.maxInclusive() - range.minInclusive()));
        }

        /** Moves the slider to the position of an int value of its range. */
        public void setIntValue(int intValue) {
            setValue(toFraction(range, Math.max(range.minInclusive(), Math.min(range.maxInclusive(), intValue))));
        }

        @Override
        protected void updateMessage() {
            setMessage(option.getLabel(getIntValue()));
        }

        @Override
        protected void applyValue() {
            unsaved = getIntValue();
        }

        public void applyUnsavedValue() {
            if (unsaved != null) {
                option.set(unsaved);
                unsaved = null;
            }
        }
    }
}
