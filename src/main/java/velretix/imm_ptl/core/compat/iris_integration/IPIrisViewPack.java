/*
 * Builds and caches Iris rendering pipelines from a small shader pack bundled in the jar, for
 * nested portal views. pipelineOfPass decides for each portal pass whether the view pack's
 * pipeline applies, and onIrisPipelineMade builds it ahead of time. Both go through usable() and
 * then pipelineOf, which builds one pipeline per dimension and keeps it in PIPELINES. The
 * ShaderPack and its temp directory are shared by every dimension. A failed build sets failed,
 * which keeps usable() false until destroyAll clears the pipelines and the pack so the next use
 * builds them anew.
 */
package velretix.imm_ptl.core.compat.iris_integration;

import com.google.common.collect.ImmutableList;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;

import net.irisshaders.iris.Iris;
import net.irisshaders.iris.gl.shader.StandardMacros;
import net.irisshaders.iris.helpers.StringPair;
import net.irisshaders.iris.pipeline.IrisRenderingPipeline;
import net.irisshaders.iris.pipeline.WorldRenderingPipeline;
import net.irisshaders.iris.shaderpack.ShaderPack;
import net.irisshaders.iris.shaderpack.materialmap.NamespacedId;
import net.irisshaders.iris.shaderpack.materialmap.WorldRenderingSettings;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.neoforged.fml.ModList;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

import velretix.imm_ptl.core.compat.create_integration.IPFlywheelEmbeddings;
import velretix.imm_ptl.core.compat.mixin_render_tweaks.IEIrisRenderingPipeline_BlockIds;
import velretix.imm_ptl.core.platform_specific.IPConfig;
import velretix.imm_ptl.core.render.IPViewGuard;
import velretix.imm_ptl.core.render.context_management.PortalRendering;

/**
 * A minimal built-in Iris shader pack used to render nested portal views.
 * <p>
 * The pack's files ship in the jar and are copied to a temporary directory, from which one
 * pipeline per dimension is built on demand. It is not used with the colorwheel backend or
 * when Voxy binds the current level.
 */
public final class IPIrisViewPack {
    private static final Logger LOGGER = LogUtils.getLogger();
    
    // The pack's files, copied out of the jar.
    private static final String[] FILES = {
        "shaders.properties",
        "gbuffers_terrain.vsh",
        "gbuffers_terrain.fsh",
        "dh_terrain.vsh",
        "dh_terrain.fsh",
    };

    // The first portal layer rendered with the view pack; layer 1 uses it only when the view
    // guard simplifies the current view.
    private static final int FIRST_LAYER = 2;
    
    /**
     * Holds only successful builds. A failed build is never stored, and the failed flag then stops
     * pipelineOfPass and onIrisPipelineMade from asking again.
     */
    private final static Map<NamespacedId, WorldRenderingPipeline> PIPELINES = new HashMap<>();
    @Nullable
    private static ShaderPack pack = null;
    @Nullable
    private static Path packDir = null;
    
    // True while a pipeline of this pack is being constructed.
    private static boolean building = false;
    
    // Set when a build failed; cleared by destroyAll.
    private static boolean failed = false;
    
    static {
        // Lets the view guard ask whether simplified views are available.
        IPViewGuard.simpleViews = IPIrisViewPack::usable;
    }
    
    private IPIrisViewPack() {
    }

    /**
     * True while {@link #build} constructs a pipeline.
     */
    public static boolean isBuilding() {
        return building;
    }
    
    /**
     * The view pack's pipeline for the current portal view, or {@code null} when the player's
     * pack is to be used: not a portal view, the view pack not usable, a layer below
     * {@link #FIRST_LAYER} that is not simplified, or a build that failed.
     */
    @Nullable
    public static WorldRenderingPipeline pipelineOfPass(NamespacedId dimension) {
        if (!PortalRendering.isRendering() || !usable()) {
            return null;
        }

        int depth = PortalRendering.getPortalLayer();
        // Depth 0 returns null, and depth 1 returns null unless the view guard simplifies the
        // view. Depth 2 or more always reaches pipelineOf, so layer 3 uses the view pack even when
        // nothing is simplified.
        if (depth < FIRST_LAYER && (depth != 1 || !IPViewGuard.simplifiesCurrent())) {
            return null;
        }

        return pipelineOf(dimension);
    }

    /**
     * Called when Iris made a pipeline for a dimension: builds the view pack's pipeline for it
     * ahead of time when nested portal views may need it.
     */
    public static void onIrisPipelineMade(NamespacedId dimension) {
        // Builds early only when layers from FIRST_LAYER on are allowed or a frame rate target is
        // set. With maxPortalLayer 1 and target 0 nothing is built here, and a simplified layer-1
        // view builds lazily in pipelineOfPass instead.
        if (usable() && (IPConfig.getConfig().maxPortalLayer >= FIRST_LAYER || IPConfig.getConfig().portalFrameRateTarget > 0)) {
            pipelineOf(dimension);
        }
    }
    
    /**
     * True when this view pack is eligible: enabled, not failed, a shader pack in use, no
     * colorwheel backend, and a level that Voxy does not bind.
     */
    private static boolean usable() {
        if (!IPConfig.getConfig().simpleNestedPortalViews || failed || Iris.getCurrentPack().isEmpty()) {
            return false;
        }
        // The colorwheel check runs only when that mod is loaded, so IPFlywheelEmbeddings is never
        // consulted without it.
        if (ModList.get().isLoaded("colorwheel") && IPFlywheelEmbeddings.isColorwheelBackend()) {
            return false;
        }

        ClientLevel level = Minecraft.getInstance().level;
        // Not used outside a world
        if (level == null) {
            return false;
        }

        return !IPIrisPortalViewPipelines.voxyBinds(level);
    }
    
    @Nullable
    private static WorldRenderingPipeline pipelineOf(NamespacedId dimension) {
        WorldRenderingPipeline built = PIPELINES.get(dimension);
        if (built == null) {
            // Built lazily, once per dimension
            built = build(dimension);
            if (built != null) {
                PIPELINES.put(dimension, built);
            }
        }
        
        return built;
    }
    
    @Nullable
    private static WorldRenderingPipeline build(NamespacedId dimension) {
        long startTime = System.nanoTime();
        // Reset in finally, so isBuilding never stays true after a build that threw.
        building = true;
        try {
            // The pack, and the AO and shading defines read in loadPack, are fixed at first load.
            // Later changes to those settings apply only after destroyAll sets pack back to null.
            if (pack == null) {
                pack = loadPack();
            }

            IrisRenderingPipeline pipeline = new IrisRenderingPipeline(pack.getProgramSet(dimension));
            // Treat the pipeline's block ids as already initialized
            ((IEIrisRenderingPipeline_BlockIds) pipeline).ip_setInitializedBlockIds(true);
            LOGGER.info("[IPViewPack] Made the view pack's pipeline for {} in {} ms", dimension, (System.nanoTime() - startTime) / 1000000L);
            return pipeline;
        } catch (Throwable e) {
            LOGGER.error("[IPViewPack] Could not make the view pack's pipeline; nested views keep the player's pack", e);
            failed = true;
            return null;
        } finally {
            building = false;
        }
    }
    
    private static ShaderPack loadPack() throws IOException {
        // The pack's files are copied out of the jar once per process
        if (packDir == null) {
            // packDir is never reset, not even by destroyAll, so the files are copied once per
            // process and later loads reuse the same directory.
            Path root = Files.createTempDirectory("ip-view-pack");
            Path shaders = Files.createDirectories(root.resolve("shaders"));
            for (String file : FILES) {
                try (InputStream in = IPIrisViewPack.class.getResourceAsStream("/ip_view_pack/shaders/" + file)) {
                    if (in == null) {
                        // A missing resource throws, so build catches it, sets failed and leaves
                        // packDir null.
                        throw new IOException("missing from the jar: ip_view_pack/shaders/" + file);
                    }
                    Files.copy(in, shaders.resolve(file), StandardCopyOption.REPLACE_EXISTING);
                }
                // Removed when the JVM exits
                shaders.resolve(file).toFile().deleteOnExit();
            }
            shaders.toFile().deleteOnExit();
            root.toFile().deleteOnExit();
            // Set only after every file was copied, so a failure partway through leaves packDir
            // null and a later load starts a fresh temp directory.
            packDir = shaders;
        }
        
        // Standard defines plus the current world rendering settings
        ImmutableList.Builder<StringPair> defines = ImmutableList.builder();
        defines.addAll(StandardMacros.createStandardEnvironmentDefines());
        if (WorldRenderingSettings.INSTANCE.shouldUseSeparateAo()) {
            // Both defines carry an empty value, so they only signal presence for the shaders to
            // test.
            defines.add(new StringPair("IP_SEPARATE_AO", ""));
        }
        if (WorldRenderingSettings.INSTANCE.shouldDisableDirectionalShading()) {
            defines.add(new StringPair("IP_NO_DIRECTIONAL_SHADING", ""));
        }
        
        return new ShaderPack(packDir, defines.build(), false);
    }
    
    /**
     * Destroys every pipeline of the view pack and resets it so the next use builds anew.
     */
    public static void destroyAll() {
        // Each pipeline is destroyed before the map is cleared. Clearing failed lets the next use
        // try a build again.
        PIPELINES.forEach((dimension, pipeline) -> {
            LOGGER.info("[IPViewPack] Destroying the view pack's pipeline of {}", dimension);
            pipeline.destroy();
        });
        PIPELINES.clear();
        pack = null;
        failed = false;
    }
}
