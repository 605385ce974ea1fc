/*
 * The mod's options, as public fields whose initializers are the defaults. getConfig loads them
 * once from ip_aeronautics.json in the config folder (writing the defaults when the file is
 * missing), and saveConfigFile writes them back. A non-custom performance preset is applied on
 * load, so its six fields always match the preset.
 */
package velretix.imm_ptl.core.platform_specific;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.neoforged.fml.loading.FMLPaths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import velretix.imm_ptl.core.IPGlobal;

public class IPConfig {
    private static final Logger LOGGER = LoggerFactory.getLogger("IPConfig");
    /**
     * Gson writes and reads every non-static, non-transient field, so only the public options
     * below appear in the file, one per line because of pretty printing.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final String FILE_NAME = "ip_aeronautics.json";

    /**
     * The single loaded instance, null until the first getConfig call; every later caller gets
     * this same object, so changes made to its fields in memory are seen everywhere.
     */
    private static IPConfig config;

    // null means custom
    public IPPortalPerformancePreset portalPerformancePreset = null;
    public int maxPortalLayer = 5;
    public int portalDrawDistance = 0;
    public int portalViewDistance = 0;
    public int portalFrameRateTarget = 60;
    public boolean simpleNestedPortalViews = false;
    public IPGlobal.PortalViewShadows portalViewShadows = IPGlobal.PortalViewShadows.full;
    public boolean enableServerPerformanceAdjustment = true;
    public int indirectLoadingRadiusCap = 8;

    public boolean renderYourselfInPortal = true;
    public boolean correctCrossPortalEntityRendering = true;
    public boolean pureMirror = false;
    public boolean netherPortalOverlay = false;
    public boolean enableNetherPortalEffect = true;
    public boolean enableCrossPortalSound = true;

    public IPGlobal.NetherPortalMode netherPortalMode = IPGlobal.NetherPortalMode.normal;
    public IPGlobal.EndPortalMode endPortalMode = IPGlobal.EndPortalMode.normal;
    public boolean lightVanillaNetherPortalWhenCrouching = false;
    public int regularPortalLengthLimit = 64;
    public int scaleLimit = 30;
    public boolean enableMirrorCreation = true;
    public boolean portalsChangeGravityByDefault = false;
    public IPGlobal.ShipPortalMode shipPortalMode = IPGlobal.ShipPortalMode.limited;
    public int shipPortalRangeChunks = 38;
    public boolean enableDatapackPortalGen = true;

    public boolean easeCreativePermission = true;
    public boolean easeCommandStickPermission = false;
    public boolean portalWandUsableOnSurvivalMode = false;

    public boolean compatibilityRenderMode = false;
    public boolean clientTolerantVersionMismatchWithServer = false;
    public boolean enableWarning = true;

    /**
     * The loaded config; the file is read on the first call.
     */
    public static synchronized IPConfig getConfig() {
        // Because the method is synchronized, two threads making the first call at once still read
        // the file only once; edits to the file after that first read are not picked up.
        if (config == null) {
            config = readConfigFile();
        }
        return config;
    }

    private static Path configFile() {
        return FMLPaths.CONFIGDIR.get().resolve(FILE_NAME);
    }

    private static IPConfig readConfigFile() {
        Path file = configFile();
        // Stays null when the file is absent or unreadable, and also when it is empty, since Gson
        // returns null for input that is already at its end.
        IPConfig loaded = null;
        if (Files.isRegularFile(file)) {
            try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                // Gson builds the object through the no-argument constructor, so any option
                // missing from the file keeps its initializer value and only the keys present
                // override it.
                loaded = GSON.fromJson(reader, IPConfig.class);
            } catch (IOException | JsonParseException e) {
                LOGGER.error("[IPConfig] cannot read {}, using the defaults", file, e);
            }
        }
        if (loaded == null) {
            loaded = new IPConfig();
            // Defaults are written only when nothing is at the path, so a file that failed to
            // parse is left untouched for the user to fix while this run uses the defaults in
            // memory.
            if (!Files.exists(file)) {
                // A failed write throws UncheckedIOException out of getConfig and leaves the
                // cached config null, so the next call tries the whole load again.
                loaded.saveConfigFile();
            }
        }
        // Runs after the read, so the preset overrides whatever the file held for its fields, and
        // the file itself is not rewritten here.
        if (loaded.portalPerformancePreset != null) {
            loaded.portalPerformancePreset.applyTo(loaded);
        }
        return loaded;
    }

    public void saveConfigFile() {
        Path file = configFile();
        try (Writer writer = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
            GSON.toJson(this, writer);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
