// Stand-in for Minecraft's OptionsList: the scrolling rows of an options screen, each row holding
// widgets, and the options behind them.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.OptionInstance;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.options.OptionsSubScreen;

import org.jetbrains.annotations.Nullable;

public class OptionsList {
    private static final int ROW_HEIGHT = 25;

    private final Minecraft minecraft;
    private final int width;
    private final List<Entry> entries = new ArrayList<>();
    private double scrollAmount;

    /**
     * The screen argument is ignored in this stub.
     */
    public OptionsList(Minecraft minecraft, int width, OptionsSubScreen screen) {
        this.minecraft = minecraft;
        this.width = width;
    }

    public void addBig(OptionInstance<?> option) {
        addEntry(Entry.big(option, minecraft, width));
    }

    protected int addEntry(Entry entry) {
        entries.add(entry);
        return entries.size() - 1;
    }

    public List<Entry> children() {
        return entries;
    }

    @Nullable
    public AbstractWidget findOption(OptionInstance<?> option) {
        for (Entry entry : entries) {
            AbstractWidget widget = entry.options.get(option);
            if (widget != null) {
                return widget;
            }
        }
        return null;
    }

    /** Hands every slider's held value to its option. */
    public void applyUnsavedChanges() {
        for (Entry entry : entries) {
            for (AbstractWidget widget : entry.options.values()) {
                if (widget instanceof OptionInstance.OptionInstanceSliderButton slider) {
                    slider.applyUnsavedValue();
                }
            }
        }
    }

    public double getScrollAmount() {
        return scrollAmount;
    }

    /** Scrolls, kept between 0 and the height the rows overflow by. */
    public void setScrollAmount(double amount) {
        // The cap treats the list as a fixed 160 pixels tall, whereas Minecraft's list takes it
        // from its own height.
        scrollAmount = Math.max(0, Math.min(amount, Math.max(0, entries.size() * ROW_HEIGHT - 160)));
    }

    public static class Entry {
        private final Map<OptionInstance<?>, AbstractWidget> options;
        private final List<AbstractWidget> children;

        Entry(Map<OptionInstance<?>, AbstractWidget> options, List<AbstractWidget> children) {
            this.options = options;
            this.children = children;
        }

        static Entry big(OptionInstance<?> option, Minecraft minecraft, int width) {
            AbstractWidget widget = option.createButton(minecraft.options, width / 2 - 155, 0, 310);
            Map<OptionInstance<?>, AbstractWidget> map = new LinkedHashMap<>();
            map.put(option, widget);
            return new Entry(map, List.of(widget));
        }

        public static Entry big(List<AbstractWidget> widgets, Screen screen) {
            // The screen argument is ignored in this stub.
            return new Entry(Map.of(), List.copyOf(widgets));
        }

        public List<AbstractWidget> children() {
            return children;
        }

        public Map<OptionInstance<?>, AbstractWidget> options() {
            return options;
        }
    }
}
