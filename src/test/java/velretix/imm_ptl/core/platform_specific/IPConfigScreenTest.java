/*
 * Opens the mod's config screen the way the mod list does: building the client entry registers a
 * screen factory on a mod container, and the factory makes the screen with the mod list as its
 * parent. Tests find rows by the translation key of each option's caption, press or slide the
 * widgets, then close the screen and check both the config object and the JSON file it writes.
 * Each test starts outside a world with the preset cleared and the layer limit at 5, and the
 * client level is put back afterwards. Presets that swap the screen and the reload toast shown
 * only inside a world are covered too.
 */
package velretix.imm_ptl.core.platform_specific;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.OptionInstance;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.OptionsList;
import net.minecraft.client.gui.components.toasts.SystemToast;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.TranslatableContents;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.client.gui.ModListScreen;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import velretix.imm_ptl.core.IPGlobal;

/**
 * The config screen as the mod list opens it: through the factory the client entry registers.
 */
class IPConfigScreenTest {
    private final Minecraft minecraft = Minecraft.getInstance();
    private final ModListScreen modList = new ModListScreen();

    @BeforeAll
    static void runFolder() throws IOException {
        // Runs once, before any test instance exists, and points the game directory at a new
        // temporary folder for the whole class.
        System.setProperty("neoforge.gameDir", Files.createTempDirectory("ip-config").toString());
    }

    private ClientLevel gameLevel;

    @BeforeEach
    void reset() {
        gameLevel = minecraft.level;
        // With no level the screen acts as it does outside a world; the toast test sets a level
        // itself.
        minecraft.level = null;
        // Queued toasts are cleared so the toast checks only see what this test causes.
        minecraft.getToasts().clear();
        openScreen();
    }

    @AfterEach
    void giveTheGameItsLevelBack() {
        minecraft.level = gameLevel;
    }

    private void openScreen() {
        IPConfig config = IPConfig.getConfig();
        config.portalPerformancePreset = null;
        // A fixed baseline: the screen shows layer 5, and the custom preset must give 5 back.
        config.maxPortalLayer = 5;
        ModContainer container = new ModContainer("ip_aeronautics", null);
        new IPRevampedClientEntry(net.neoforged.bus.api.BusBuilder.builder().build(), container);
        // orElseThrow fails the setup if the entry registered no config screen factory.
        IConfigScreenFactory factory = container.getCustomExtension(IConfigScreenFactory.class).orElseThrow();
        // The mod list is the parent, so closing the screen returns to it.
        minecraft.setScreen(factory.createScreen(container, modList));
    }

    private static Path configFile() {
        return FMLPaths.CONFIGDIR.get().resolve("ip_aeronautics.json");
    }

    private static JsonObject savedConfig() throws IOException {
        return JsonParser.parseString(Files.readString(configFile())).getAsJsonObject();
    }

    private OptionsList list() {
        return ((IPConfigScreen) minecraft.screen).getList();
    }

    private AbstractWidget widget(String field) {
        for (OptionsList.Entry entry : list().children()) {
            for (Map.Entry<OptionInstance<?>, AbstractWidget> option : entry.options().entrySet()) {
                // Matches caption keys ending in ".option." plus the field name, so maxPortalLayer
                // finds its row whatever the key's prefix.
                if (((TranslatableContents) option.getKey().getCaption().getContents()).getKey().endsWith(".option." + field)) {
                    return option.getValue();
                }
            }
        }
        // A missing row fails with its field name.
        throw new AssertionError("no row " + field);
    }

    private void pressUntil(String field, Object value) {
        CycleButton<?> button = (CycleButton<?>) widget(field);
        // Capped at 8 presses, so a value the button never reaches ends at the assertion below
        // instead of looping forever.
        for (int i = 0; i < 8 && !button.getValue().equals(value); i++) {
            button.onPress();
            // A preset change opens a new screen, so the button is looked up again.
            button = (CycleButton<?>) widget(field);
        }
        assertEquals(value, button.getValue());
    }

    @Test
    void showsTheCategoriesAndSavesEditsOnceOnClose() throws IOException {
        List<String> headings = new ArrayList<>();
        int optionRows = 0;
        for (OptionsList.Entry entry : list().children()) {
            // A row without options is a heading, and its first child shows the title.
            if (entry.options().isEmpty()) {
                headings.add(entry.children().get(0).getMessage().getString());
            } else {
                optionRows++;
            }
        }
        assertEquals(List.of("Performance", "Visuals", "Portals", "Permissions", "Compatibility"),
            headings.stream().filter(h -> !h.contains(" ")).toList());
        // 31 rows hold options across those categories.
        assertEquals(31, optionRows);
        assertEquals("Max Portal Layer: 5", widget("maxPortalLayer").getMessage().getString());

        ((OptionInstance.OptionInstanceSliderButton) widget("maxPortalLayer")).setIntValue(7);
        boolean mirrors = IPConfig.getConfig().enableMirrorCreation;
        ((CycleButton<?>) widget("enableMirrorCreation")).onPress();
        // Nothing is written before the screen closes.
        assertEquals(5, IPConfig.getConfig().maxPortalLayer);
        minecraft.screen.onClose();

        assertSame(modList, minecraft.screen);
        assertEquals(7, IPConfig.getConfig().maxPortalLayer);
        assertEquals(7, savedConfig().get("maxPortalLayer").getAsInt());
        assertEquals(!mirrors, savedConfig().get("enableMirrorCreation").getAsBoolean());

        // Closing with nothing changed writes no file.
        Files.delete(configFile());
        openScreen();
        minecraft.screen.onClose();
        assertFalse(Files.exists(configFile()));
    }

    @Test
    void aPresetLocksAndSetsItsSixFieldsAndCustomBringsTheOldValuesBack() throws IOException {
        IPConfigScreen first = (IPConfigScreen) minecraft.screen;
        pressUntil("portalPerformancePreset", IPPortalPerformancePreset.medium);
        // Picking a preset opens a new screen instance, so the first screen object is stale.
        assertNotSame(first, minecraft.screen);
        for (String field : IPPortalPerformancePreset.FIELDS) {
            // Each preset field's row is greyed out while a preset is chosen.
            assertFalse(widget(field).active, field);
        }
        // scaleLimit is not one of the preset fields, so it stays editable.
        assertTrue(widget("scaleLimit").active);
        assertEquals("Max Portal Layer: 2", widget("maxPortalLayer").getMessage().getString());
        assertEquals(IPGlobal.PortalViewShadows.terrainOnly, ((CycleButton<?>) widget("portalViewShadows")).getValue());

        pressUntil("portalPerformancePreset", IPPortalPerformancePreset.custom);
        assertTrue(widget("maxPortalLayer").active);
        // Custom brings back the 5 that was set before medium.
        assertEquals("Max Portal Layer: 5", widget("maxPortalLayer").getMessage().getString());

        // Medium again, then close, to check what the preset writes: layer 2, draw distance 6,
        // view distance 8, frame target 90 and simple nested views on, with terrain-only shadows
        // as the sixth field.
        pressUntil("portalPerformancePreset", IPPortalPerformancePreset.medium);
        minecraft.screen.onClose();
        IPConfig config = IPConfig.getConfig();
        assertEquals(IPPortalPerformancePreset.medium, config.portalPerformancePreset);
        assertEquals(2, config.maxPortalLayer);
        assertEquals(6, config.portalDrawDistance);
        assertEquals(8, config.portalViewDistance);
        assertEquals(90, config.portalFrameRateTarget);
        assertTrue(config.simpleNestedPortalViews);
        assertEquals("medium", savedConfig().get("portalPerformancePreset").getAsString());
    }

    @Test
    void aWorldLoadOptionChangedInAWorldGivesTheToast() {
        // The value is flipped once outside a world and saved, then flipped back inside a world,
        // so it ends where it started.
        boolean tolerant = IPConfig.getConfig().clientTolerantVersionMismatchWithServer;
        ((CycleButton<?>) widget("clientTolerantVersionMismatchWithServer")).onPress();
        minecraft.screen.onClose();
        // No world is loaded, so no toast.
        assertTrue(minecraft.getToasts().getQueued().isEmpty());

        // A level of its own makes the screen act as inside a world; the after-each step restores
        // the game's level.
        minecraft.level = new ClientLevel(net.minecraft.world.level.Level.OVERWORLD);
        openScreen();
        ((CycleButton<?>) widget("clientTolerantVersionMismatchWithServer")).onPress();
        ((CycleButton<?>) widget("pureMirror")).onPress();
        minecraft.screen.onClose();

        // Two flips leave the option at its starting value, yet the toast still comes, since it
        // was changed while a world was loaded.
        assertEquals(tolerant, IPConfig.getConfig().clientTolerantVersionMismatchWithServer);
        SystemToast toast = assertInstanceOf(SystemToast.class, minecraft.getToasts().getQueued().get(0));
        assertEquals("Reload the world", toast.getTitle().getString());
        String message = String.join(" ", toast.getMessageLines().stream().map(l -> l.text()).toList());
        assertTrue(message.contains("Tolerate Version Mismatch"), message);
        // Pure Mirror was changed too but is not named, so only world-load options go into the
        // message.
        assertFalse(message.contains("Pure Mirror"), message);
    }
}
