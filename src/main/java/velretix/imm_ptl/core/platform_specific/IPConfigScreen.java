/*
 * Builds a vanilla-style options screen for IPConfig, where each bool, range or choice helper
 * creates an OptionInstance row and records an Edit that pairs it with the config value it started
 * from and a setter. Widget values stay only in the OptionInstances until onClose, which flushes
 * them, writes the changed ones to IPConfig.getConfig() and saves once. Changing the performance
 * preset cannot edit rows in place, so presetChanged snapshots every value into a map and opens a
 * fresh screen that reads it back through initial(). Tooltips are built once per row and
 * re-wrapped below the cursor by the setTooltipForNextRenderPass override.
 */
package velretix.imm_ptl.core.platform_specific;

import com.mojang.serialization.Codec;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.OptionInstance;
import net.minecraft.client.Options;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.MultiLineTextWidget;
import net.minecraft.client.gui.components.OptionsList;
import net.minecraft.client.gui.components.StringWidget;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.components.toasts.SystemToast;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipPositioner;
import net.minecraft.client.gui.screens.options.OptionsSubScreen;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentUtils;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.Mth;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector2i;

import velretix.imm_ptl.core.IPGlobal;

/**
 * A vanilla-styled config screen for this mod's config options.
 * <p>
 * On close it batches all edited fields into {@link IPConfig#getConfig()} and saves it once.
 * Selecting a non-custom portal performance preset locks the six preset fields.
 */
public class IPConfigScreen extends OptionsSubScreen {
    private static final String KEY = "text.autoconfig.immersive_portals.";

    /**
     * Options only consumed once, when a world is loaded.
     * Marked with a trailing "*".
     */
    private static final Set<String> ON_WORLD_LOAD = Set.of(
        "clientTolerantVersionMismatchWithServer", "enableDatapackPortalGen"
    );

    private static final int TOOLTIP_WIDTH = 320;
    /**
     * Places the tooltip 12 px right of and 16 px below the cursor, kept 6 px inside the screen;
     * e.g. screen width 400, tooltip width 320, mouse x 200 gives 212, clamped to the upper bound
     * 400-6-320 = 74.
     */
    private static final ClientTooltipPositioner BELOW_CURSOR = (sw, sh, mx, my, w, h) -> {
        int x = Mth.clamp(mx + 12, 6, Math.max(6, sw - 6 - w));
        int y = Math.max(6, Math.min(my + 16, sh - 6 - h));
        return new Vector2i(x, y);
    };

    /**
     * One entry per option row, in the order rows were added; addContents, presetChanged and
     * applyChanges all walk this list.
     */
    private final List<Edit<?>> edits = new ArrayList<>();
    // Tooltip texts, re-wrapped and shown below the cursor when rendered.
    private final Map<Tooltip, Component> tooltipTexts = new HashMap<>();
    // Unsaved edits carried over from a screen rebuild, keyed by option name.
    private final Map<String, Object> pending;
    // The user's last custom values for the preset fields, restored when switching back to "custom".
    @Nullable
    private final Map<String, Object> customValues;
    /**
     * Scroll amount to restore after a rebuild; 0 for a freshly opened screen.
     */
    private final double scroll;

    public IPConfigScreen(Screen parent) {
        this(parent, Map.of(), null, 0);
    }

    // Rebuilding the screen (on a preset change) would otherwise lose all unsaved edits and the scroll position.
    private IPConfigScreen(Screen parent, Map<String, Object> pending, @Nullable Map<String, Object> customValues, double scroll) {
        super(parent, Minecraft.getInstance().options, Component.translatable(KEY + "title"));
        this.pending = pending;
        this.customValues = customValues;
        this.scroll = scroll;
    }

    @Override
    protected void init() {
        super.init();
        // super.init() builds the layout and calls addContents, so the list only exists and can be
        // scrolled after it.
        if (scroll > 0 && list != null) {
            list.setScrollAmount(scroll);
        }
    }

    protected void addContents() {
        // The list must exist before addOptions, since every helper adds its row to it.
        list = layout.addToContents(new Rows(this.minecraft, this.width, this));
        addOptions();
        // Runs after addOptions so that edits is already filled; findOption may return null, hence
        // the check.
        if (preset() != IPPortalPerformancePreset.custom) {
            // A non-custom preset owns these values, so their widgets are disabled.
            for (Edit<?> edit : edits) {
                if (IPPortalPerformancePreset.FIELDS.contains(edit.field())) {
                    AbstractWidget widget = list.findOption(edit.instance());
                    if (widget != null) {
                        widget.active = false;
                    }
                }
            }
        }
    }

    @Override
    public void setTooltipForNextRenderPass(Tooltip tooltip, ClientTooltipPositioner positioner, boolean override) {
        Component text = tooltipTexts.get(tooltip);
        if (text == null) {
            super.setTooltipForNextRenderPass(tooltip, positioner, override);
            return;
        }
        // Wrap width between 170 and 320, bounded by the screen width.
        int wrap = Math.max(170, Math.min(320, width - 32));
        super.setTooltipForNextRenderPass(font.split(text, wrap), BELOW_CURSOR, override);
    }

    /**
     * The performance preset the config was launched with, plus any change made on this screen.
     */
    private IPPortalPerformancePreset preset() {
        // A value carried over from a rebuild wins over the saved config; a null saved preset
        // counts as custom.
        Object chosen = pending.get("portalPerformancePreset");
        if (chosen instanceof IPPortalPerformancePreset preset) {
            return preset;
        }
        IPPortalPerformancePreset configured = IPConfig.getConfig().portalPerformancePreset;
        return configured != null ? configured : IPPortalPerformancePreset.custom;
    }

    /**
     * Rebuilds the screen with the new preset in effect: selecting a preset locks the six preset
     * values immediately, returning to "custom" unlocks them with the user's last custom values,
     * and every other edit is kept.
     */
    private void presetChanged(IPPortalPerformancePreset preset) {
        // Flushes widget state into the OptionInstances first, or the snapshot below could miss
        // the latest edits.
        list.applyUnsavedChanges();
        Map<String, Object> next = new HashMap<>();
        for (Edit<?> edit : edits) {
            next.put(edit.field(), edit.instance().get());
        }
        Map<String, Object> custom = customValues;
        // preset() still returns the preset this screen was built with, because pending is fixed
        // at construction, so this tests the preset being left, not the one just chosen.
        if (preset() == IPPortalPerformancePreset.custom) {
            // Leaving "custom": keep what the user chose, restore it later.
            custom = new HashMap<>();
            for (String field : IPPortalPerformancePreset.FIELDS) {
                custom.put(field, next.get(field));
            }
        }
        next.put("portalPerformancePreset", preset);
        // E.g. saved custom with maxPortalLayer 3, pick low: custom records 3 and next gets 1;
        // pick custom again: preset() is now low, customValues is carried over and 3 comes back.
        // Opening on a non-custom preset and picking custom has no saved values, so defaultFor
        // supplies them.
        for (String field : IPPortalPerformancePreset.FIELDS) {
            next.put(field, preset != IPPortalPerformancePreset.custom
                ? preset.valueFor(field)
                : (custom != null ? custom.get(field) : IPPortalPerformancePreset.defaultFor(field)));
        }
        // The old screen is replaced without onClose, so nothing is saved here; all edits travel
        // in next.
        minecraft.setScreen(new IPConfigScreen(lastScreen, next, custom, list.getScrollAmount()));
    }

    /**
     * Adds the option rows, grouped by category.
     */
    protected void addOptions() {
        // Rows appear in call order; each helper reads its starting value from the current config
        // and passes a setter used only when the screen closes.
        IPConfig c = IPConfig.getConfig();
        heading("performance");
        // The only row with an onChange callback, so changing the preset rebuilds the screen at
        // once.
        choice("portalPerformancePreset", IPPortalPerformancePreset.class, c.portalPerformancePreset, (o, v) -> o.portalPerformancePreset = v, this::presetChanged);
        range("maxPortalLayer", 0, 10, c.maxPortalLayer, (o, v) -> o.maxPortalLayer = v);
        range("portalDrawDistance", 0, 64, c.portalDrawDistance, (o, v) -> o.portalDrawDistance = v);
        range("portalViewDistance", 0, 32, c.portalViewDistance, (o, v) -> o.portalViewDistance = v);
        range("portalFrameRateTarget", 0, 240, c.portalFrameRateTarget, (o, v) -> o.portalFrameRateTarget = v);
        bool("simpleNestedPortalViews", c.simpleNestedPortalViews, (o, v) -> o.simpleNestedPortalViews = v);
        choice("portalViewShadows", IPGlobal.PortalViewShadows.class, c.portalViewShadows, (o, v) -> o.portalViewShadows = v);
        worldNote();
        bool("enableServerPerformanceAdjustment", c.enableServerPerformanceAdjustment, (o, v) -> o.enableServerPerformanceAdjustment = v);
        range("indirectLoadingRadiusCap", 1, 32, c.indirectLoadingRadiusCap, (o, v) -> o.indirectLoadingRadiusCap = v);

        heading("visuals");
        bool("renderYourselfInPortal", c.renderYourselfInPortal, (o, v) -> o.renderYourselfInPortal = v);
        bool("correctCrossPortalEntityRendering", c.correctCrossPortalEntityRendering, (o, v) -> o.correctCrossPortalEntityRendering = v);
        bool("pureMirror", c.pureMirror, (o, v) -> o.pureMirror = v);
        bool("netherPortalOverlay", c.netherPortalOverlay, (o, v) -> o.netherPortalOverlay = v);
        bool("enableNetherPortalEffect", c.enableNetherPortalEffect, (o, v) -> o.enableNetherPortalEffect = v);
        bool("enableCrossPortalSound", c.enableCrossPortalSound, (o, v) -> o.enableCrossPortalSound = v);

        heading("portals");
        worldNote();
        choice("netherPortalMode", IPGlobal.NetherPortalMode.class, c.netherPortalMode, (o, v) -> o.netherPortalMode = v);
        choice("endPortalMode", IPGlobal.EndPortalMode.class, c.endPortalMode, (o, v) -> o.endPortalMode = v);
        bool("lightVanillaNetherPortalWhenCrouching", c.lightVanillaNetherPortalWhenCrouching, (o, v) -> o.lightVanillaNetherPortalWhenCrouching = v);
        range("regularPortalLengthLimit", 3, 64, c.regularPortalLengthLimit, (o, v) -> o.regularPortalLengthLimit = v);
        range("scaleLimit", 8, 128, c.scaleLimit, (o, v) -> o.scaleLimit = v);
        bool("enableMirrorCreation", c.enableMirrorCreation, (o, v) -> o.enableMirrorCreation = v);
        bool("portalsChangeGravityByDefault", c.portalsChangeGravityByDefault, (o, v) -> o.portalsChangeGravityByDefault = v);
        choice("shipPortalMode", IPGlobal.ShipPortalMode.class, c.shipPortalMode, (o, v) -> o.shipPortalMode = v);
        range("shipPortalRangeChunks", 38, 625, c.shipPortalRangeChunks, (o, v) -> o.shipPortalRangeChunks = v);
        bool("enableDatapackPortalGen", c.enableDatapackPortalGen, (o, v) -> o.enableDatapackPortalGen = v);

        heading("permissions");
        worldNote();
        bool("easeCreativePermission", c.easeCreativePermission, (o, v) -> o.easeCreativePermission = v);
        bool("easeCommandStickPermission", c.easeCommandStickPermission, (o, v) -> o.easeCommandStickPermission = v);
        bool("portalWandUsableOnSurvivalMode", c.portalWandUsableOnSurvivalMode, (o, v) -> o.portalWandUsableOnSurvivalMode = v);

        heading("compatibility");
        bool("compatibilityRenderMode", c.compatibilityRenderMode, (o, v) -> o.compatibilityRenderMode = v);
        bool("clientTolerantVersionMismatchWithServer", c.clientTolerantVersionMismatchWithServer, (o, v) -> o.clientTolerantVersionMismatchWithServer = v);
        bool("enableWarning", c.enableWarning, (o, v) -> o.enableWarning = v);
        ((Rows) list).addText(new StringWidget(310, 20,
            Component.translatable(KEY + "onWorldLoad").withStyle(ChatFormatting.GOLD), font));
    }

    /**
     * Adds a bold yellow category title as a plain text row that holds no Edit.
     */
    private void heading(String category) {
        ((Rows) list).addText(new StringWidget(310, 20,
            Component.translatable(KEY + "category." + category).withStyle(ChatFormatting.YELLOW, ChatFormatting.BOLD), font));
    }

    // Rendered inside the list so it scrolls along with the rows.
    private void worldNote() {
        MultiLineTextWidget note = new MultiLineTextWidget(
            Component.translatable(KEY + "worldNote"), font
        ).setMaxWidth(310).setCentered(true);
        note.setColor(ChatFormatting.GRAY.getColor());
        ((Rows) list).addText(note);
    }

    @Override
    public void onClose() {
        // Flushes values still held by widgets so Edit.changed sees them.
        if (list != null) {
            list.applyUnsavedChanges();
        }
        // Runs before leaving so the parent screen sees the saved config.
        applyChanges();
        minecraft.setScreen(lastScreen);
    }

    /**
     * Writes every edited field in one batch and saves the config file once,
     * notifying when an option that is only consumed on world load has changed.
     */
    private void applyChanges() {
        // Returning early when nothing changed avoids writing the config file at all.
        List<Edit<?>> changed = edits.stream().filter(Edit::changed).toList();
        if (changed.isEmpty()) {
            return;
        }
        IPConfig config = IPConfig.getConfig();
        changed.forEach(e -> apply(e, config));
        // Saved once after all setters, not per field.
        config.saveConfigFile();
        List<Component> needWorldLoad = changed.stream()
            .filter(e -> ON_WORLD_LOAD.contains(e.field()))
            .<Component>map(e -> Component.translatable(optionKey(e.field())))
            .toList();
        // Notifies only while a world is loaded; the toast lists the translated names of the
        // changed world-load options, joined by ", ".
        if (!needWorldLoad.isEmpty() && minecraft.level != null) {
            minecraft.getToasts().addToast(SystemToast.multiline(
                minecraft,
                new SystemToast.SystemToastId(8000L),
                Component.translatable(KEY + "onWorldLoad.toast.title"),
                Component.translatable(KEY + "onWorldLoad.toast", ComponentUtils.formatList(needWorldLoad, Component.literal(", ")))
            ));
        }
    }

    /**
     * Generic so the setter and the instance value share one T; calling the setter directly on an
     * Edit<?> would not type-check.
     */
    private static <T> void apply(Edit<T> edit, IPConfig config) {
        edit.setter().accept(config, edit.instance().get());
    }

    private static String optionKey(String field) {
        return KEY + "option." + field;
    }

    /**
     * The Edit's baseline is the config value, not the carried-over one, so an edit carried
     * through a rebuild still counts as changed on close.
     */
    private <T> void add(String field, OptionInstance<T> inst, T initial, BiConsumer<IPConfig, T> setter) {
        edits.add(new Edit<>(field, inst, initial, setter));
        list.addBig(inst);
    }

    /**
     * The unsaved value carried over for a field, if it has the type of the fallback value.
     */
    @SuppressWarnings("unchecked")
    private <T> T initial(String field, T fallback) {
        // Uses the pending value only when its class matches the fallback, e.g. pending Integer 1
        // with fallback Integer 4 gives 1; a missing value or a null fallback keeps the fallback.
        Object value = pending.get(field);
        return value != null && fallback != null && fallback.getClass().isInstance(value)
            ? (T) value : fallback;
    }

    private <T> OptionInstance.TooltipSupplier<T> tooltip(String field) {
        // Joins the option's own tooltip text, if translated, with gold notes for preset-locked
        // and world-load fields, each separated by a blank line.
        String tooltipKey = optionKey(field) + ".@Tooltip";
        MutableComponent text = I18n.exists(tooltipKey)
            ? Component.translatable(tooltipKey) : null;
        if (IPPortalPerformancePreset.FIELDS.contains(field)
            && preset() != IPPortalPerformancePreset.custom) {
            MutableComponent note = Component.translatable(KEY + "presetSets")
                .withStyle(ChatFormatting.GOLD);
            text = text == null ? note : text.append("\n\n").append(note);
        }
        if (ON_WORLD_LOAD.contains(field)) {
            MutableComponent note = Component.translatable(KEY + "onWorldLoad")
                .withStyle(ChatFormatting.GOLD);
            text = text == null ? note : text.append("\n\n").append(note);
        }
        // Kept in tooltipTexts so the render override can re-wrap the same text; the supplier
        // returns this one Tooltip for every value, or null when there is no text.
        Tooltip result = text == null ? null : Tooltip.create(text);
        if (result != null) {
            tooltipTexts.put(result, text);
        }
        return value -> result;
    }

    /**
     * Appends a gold "*" to the value display of options that only take effect on world load.
     */
    private static Component marked(String field, Component value) {
        // Copies before appending so the label component passed in is left unchanged.
        return ON_WORLD_LOAD.contains(field)
            ? value.copy().append(Component.literal("*").withStyle(ChatFormatting.GOLD))
            : value;
    }

    private void bool(String field, boolean current, BiConsumer<IPConfig, Boolean> setter) {
        // The value-update callback does nothing; boolean changes are picked up only by onClose.
        add(field, new OptionInstance<>(optionKey(field), tooltip(field),
            (label, v) -> marked(field, CommonComponents.optionStatus(v)),
            OptionInstance.BOOLEAN_VALUES, initial(field, current), v -> {
            }), current, setter);
    }

    private void range(String field, int min, int max, int current, BiConsumer<IPConfig, Integer> setter) {
        // E.g. a stored 80 with range 0 to 64 shows 64, and that clamped value is also the
        // baseline changed() compares against; a carried-over value is clamped too.
        int shown = Mth.clamp(current, min, max);
        add(field, new OptionInstance<>(optionKey(field), tooltip(field),
            (label, v) -> marked(field, Options.genericValueLabel(label, v)), // "Max Portal Layer: 5"
            new OptionInstance.IntRange(min, max), Mth.clamp(initial(field, shown), min, max), v -> {
        }), shown, setter);
    }

    private <E extends Enum<E>> void choice(
        String field, Class<E> type, E current, BiConsumer<IPConfig, E> setter) {
        choice(field, type, current, setter, v -> {
        });
    }

    private <E extends Enum<E>> void choice(
        String field, Class<E> type, E current, BiConsumer<IPConfig, E> setter, Consumer<E> onChange) {
        // Values cycle in declaration order; the codec maps each constant to and from its name.
        List<E> values = Arrays.asList(type.getEnumConstants());
        Codec<E> codec = Codec.STRING.xmap(name -> Enum.valueOf(type, name), Enum::name);
        // A null stored value shows the first constant and uses it as the baseline.
        E shown = current != null ? current : values.get(0);
        add(field, new OptionInstance<>(optionKey(field), tooltip(field),
            (label, v) -> marked(field, valueLabel(field, v)),
            new OptionInstance.Enum<>(values, codec), initial(field, shown), onChange), shown, setter);
    }

    /**
     * The value label, drawn in rainbow colors for "unlimited".
     */
    private static Component valueLabel(String field, Enum<?> value) {
        // Falls back to the constant name when no translation exists.
        MutableComponent label = Component.translatableWithFallback(
            optionKey(field) + "." + value.name(), value.name()
        );
        // Identity check against one constant, so every other enum type and preset keeps the plain
        // label.
        if (value != IPPortalPerformancePreset.unlimited) {
            return label;
        }
        // Iterate by code point so a locale with non-BMP glyphs (emoji etc.) is not split.
        String text = label.getString();
        int[] codePoints = text.codePoints().toArray();
        MutableComponent rainbow = Component.empty();
        for (int i = 0; i < codePoints.length; i++) {
            // Hue runs evenly from 0 to 0.8; e.g. 9 code points give 0, 0.1, up to 0.8 for the
            // last; a single code point gets 0.
            float hue = codePoints.length > 1 ? (0.8F * i / (codePoints.length - 1)) : 0.0F;
            rainbow.append(Component.literal(new String(codePoints, i, 1))
                .withColor(Mth.hsvToRgb(hue, 0.75F, 1.0F)));
        }
        return rainbow;
    }

    /**
     * Ties a row to its field name, its widget value, the baseline it started from and the setter
     * that writes it back.
     */
    private record Edit<T>(
        String field, OptionInstance<T> instance, T shown, BiConsumer<IPConfig, T> setter
    ) {
        boolean changed() {
            // Compares the current widget value with the baseline, so moving a value away and back
            // counts as unchanged.
            return !Objects.equals(instance.get(), shown);
        }
    }

    /**
     * The options list with static text rows.
     */
    private static class Rows extends OptionsList {
        /**
         * Kept because Entry.big needs the owning screen for each text row.
         */
        private final OptionsSubScreen screen;

        Rows(Minecraft minecraft, int width, OptionsSubScreen screen) {
            super(minecraft, width, screen);
            this.screen = screen;
        }

        /**
         * Wraps a single non-option widget as a full-width row so text scrolls with the options.
         */
        void addText(AbstractWidget widget) {
            this.addEntry(Entry.big(List.of(widget), this.screen));
        }
    }
}
