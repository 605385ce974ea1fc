// Stand-in for Iris's IrisRenderingPipeline: a pack's pipeline for one dimension. Made, it patches
// the pack's programs (TransformPatcher) and sets up their uniforms; each level it renders the
// shadow pass (when the pack has shadow programs) and updates the uniforms; its entity buffers are
// flushed after the level's entities. It draws nothing.
package net.irisshaders.iris.pipeline;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.irisshaders.batchedentityrendering.impl.FullyBufferedMultiBufferSource;
import net.irisshaders.iris.gl.program.ProgramUniforms;
import net.irisshaders.iris.pipeline.transform.TransformPatcher;
import net.irisshaders.iris.pipeline.transform.parameter.Parameters;
import net.irisshaders.iris.shaderpack.programs.ProgramSet;
import net.irisshaders.iris.shadows.ShadowRenderer;
import net.irisshaders.iris.targets.RenderTargets;
import net.irisshaders.iris.uniforms.CommonUniforms;
import net.irisshaders.iris.uniforms.FrameUpdateNotifier;

import org.jetbrains.annotations.Nullable;

public class IrisRenderingPipeline implements WorldRenderingPipeline {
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
        String vertex = read(root.resolve("gbuffers_terrain.vsh"));
        String fragment = read(root.resolve("gbuffers_terrain.fsh"));
        if (vertex != null || fragment != null) {
            TransformPatcher.transform("gbuffers_terrain", vertex, null, null, null, fragment, new Parameters());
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

    @Override
    public void finalizeLevelRendering() {
    }

    public boolean isDestroyed() {
        return destroyed;
    }

    @Override
    public void destroy() {
        destroyed = true;
    }
}
