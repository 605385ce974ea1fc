// Stand-in for Iris's WorldRenderingPipeline: a pipeline that draws a level with a shader pack.
package net.irisshaders.iris.pipeline;

public interface WorldRenderingPipeline {
    void beginLevelRendering();

    void beginTranslucents();

    void finalizeLevelRendering();

    void destroy();
}
