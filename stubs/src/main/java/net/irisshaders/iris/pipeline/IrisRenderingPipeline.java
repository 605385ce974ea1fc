// Stand-in for Iris's IrisRenderingPipeline: a pack's pipeline for one dimension. Made, it applies
// the pack's settings (shaders.properties) to the world rendering settings, binds its buffer
// objects, makes the Sodium programs when Sodium is loaded, patches the pack's programs
// (TransformPatcher) and sets up their uniforms; each level it renders the
// shadow pass (when the pack has shadow programs) and updates the uniforms; its entity buffers are
// flushed after the level's entities. It draws nothing.
package net.irisshaders.iris.pipeline;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.irisshaders.batchedentityrendering.impl.FullyBufferedMultiBufferSource;
import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;

import net.irisshaders.iris.gl.IrisRenderSystem;
import net.irisshaders.iris.gl.program.ProgramUniforms;
import net.irisshaders.iris.pipeline.programs.SodiumPrograms;
import net.irisshaders.iris.shaderpack.materialmap.WorldRenderingSettings;
import net.neoforged.fml.loading.LoadingModList;
import net.irisshaders.iris.pipeline.transform.TransformPatcher;
import net.irisshaders.iris.pipeline.transform.parameter.Parameters;
import net.irisshaders.iris.shaderpack.programs.ProgramSet;
import net.irisshaders.iris.shadows.ShadowRenderer;
import net.irisshaders.iris.targets.RenderTargets;
import net.irisshaders.iris.uniforms.CommonUniforms;
import net.irisshaders.iris.uniforms.FrameUpdateNotifier;

import org.jetbrains.annotations.Nullable;

public class IrisRenderingPipeline implements WorldRenderingPipeline {
    private static final int GL_SHADER_STORAGE_BUFFER = 0x90D2;
    private static int nextBuffer = 1;

    private final ProgramSet programSet;
    private final RenderTargets renderTargets = new RenderTargets();
    private final FullyBufferedMultiBufferSource bufferSource = new FullyBufferedMultiBufferSource();
    private final ProgramUniforms uniforms;
    @Nullable
    private final ShadowRenderer shadowRenderer;
    private boolean initializedBlockIds;
    private boolean destroyed;

    public IrisRenderingPipeline(ProgramSet programSet) {
        this.programSet = programSet;
        Path root = programSet.pack().getRoot();
        // Only gbuffers_terrain is read and patched, and the result is dropped; Iris builds every
        // program of the pack.
        String vertex = read(root.resolve("gbuffers_terrain.vsh"));
        String fragment = read(root.resolve("gbuffers_terrain.fsh"));
        if (vertex != null || fragment != null) {
            TransformPatcher.transform("gbuffers_terrain", vertex, null, null, null, fragment, new Parameters());
        }
        // The pack's settings for the level (shaders.properties).
        java.util.Properties p = programSet.pack().getProperties();
        WorldRenderingSettings settings = WorldRenderingSettings.INSTANCE;
        // These are left empty here; Iris fills the entity and item ids from the pack's id map.
        settings.setEntityIds(new Object2IntOpenHashMap<>());
        settings.setItemIds(new Object2IntOpenHashMap<>());
        settings.setAmbientOcclusionLevel(Float.parseFloat(p.getProperty("ambientOcclusionLevel", "1.0")));
        settings.setDisableDirectionalShading(Boolean.parseBoolean(p.getProperty("oldLighting", "false")));
        settings.setUseSeparateAo(Boolean.parseBoolean(p.getProperty("separateAo", "false")));
        settings.setVoxelizeLightBlocks(Boolean.parseBoolean(p.getProperty("voxelizeLightBlocks", "false")));
        settings.setSeparateEntityDraws(Boolean.parseBoolean(p.getProperty("separateEntityDraws", "false")));
        for (String key : p.stringPropertyNames()) {
            if (key.startsWith("bufferObject.")) {
                // This binds a counted id for each bufferObject key and ignores the declared size;
                // Iris allocates each buffer at that size.
                IrisRenderSystem.bindBufferBase(GL_SHADER_STORAGE_BUFFER, Integer.parseInt(key.substring(13)), nextBuffer++);
            }
        }
        if (LoadingModList.get() != null && LoadingModList.get().getModFileById("sodium") != null) {
            new SodiumPrograms();
        }
        ProgramUniforms.Builder builder = ProgramUniforms.builder();
        CommonUniforms.addNonDynamicUniforms(builder, null, null, new FrameUpdateNotifier());
        uniforms = builder.buildUniforms();
        shadowRenderer = Files.exists(root.resolve("shadow.vsh")) ? new ShadowRenderer(programSet.pack()) : null;
    }

    @Nullable
    private static String read(Path file) {
        try {
            return Files.exists(file) ? Files.readString(file) : null;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public ProgramSet getProgramSet() {
        return programSet;
    }

    public RenderTargets getRenderTargets() {
        return renderTargets;
    }

    /** Where entities are drawn, flushed after the entities of a level. */
    public FullyBufferedMultiBufferSource getBufferSource() {
        return bufferSource;
    }

    public ProgramUniforms getUniforms() {
        return uniforms;
    }

    @Nullable
    public ShadowRenderer getShadowRenderer() {
        return shadowRenderer;
    }

    public boolean isInitializedBlockIds() {
        return initializedBlockIds;
    }

    @Override
    public void beginLevelRendering() {
        if (shadowRenderer != null) {
            shadowRenderer.renderShadows();
        }
        uniforms.update();
    }

    @Override
    public void beginTranslucents() {
        uniforms.update();
    }

    /**
     * The body is empty here; Iris runs the pack's composite and final passes at this point.
     */
    @Override
    public void finalizeLevelRendering() {
    }

    public boolean isDestroyed() {
        return destroyed;
    }

    /**
     * This only marks the pipeline; Iris frees its programs, render targets and buffers here.
     */
    @Override
    public void destroy() {
        destroyed = true;
    }
}
