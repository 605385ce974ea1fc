// Stand-in for Iris's PipelineManager: one pipeline per dimension, made from the current pack when a
// dimension is first drawn, and the pipeline in use.
package net.irisshaders.iris.pipeline;

import java.util.HashMap;
import java.util.Map;

import net.irisshaders.iris.Iris;
import net.irisshaders.iris.shaderpack.materialmap.NamespacedId;

import org.jetbrains.annotations.Nullable;

public class PipelineManager {
    private final Map<NamespacedId, WorldRenderingPipeline> pipelinesPerDimension = new HashMap<>();
    @Nullable
    private WorldRenderingPipeline pipeline;
    private int textureResets;

    public WorldRenderingPipeline preparePipeline(NamespacedId currentDimension) {
        pipeline = pipelinesPerDimension.computeIfAbsent(currentDimension,
            dimension -> new IrisRenderingPipeline(Iris.getCurrentPack().orElseThrow().getProgramSet(dimension)));
        return pipeline;
    }

    @Nullable
    public WorldRenderingPipeline getPipelineNullable() {
        return pipeline;
    }

    /**
     * This only counts calls; Iris resets the GL texture bindings here.
     */
    private void resetTextureState() {
        textureResets++;
    }

    public void destroyPipeline() {
        pipelinesPerDimension.forEach((dimension, made) -> {
            resetTextureState();
            made.destroy();
        });
        pipelinesPerDimension.clear();
        pipeline = null;
        resetTextureState();
    }
}
