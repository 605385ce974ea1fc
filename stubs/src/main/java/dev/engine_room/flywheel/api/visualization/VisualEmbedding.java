// Stand-in for Flywheel's VisualEmbedding: a context whose instances are drawn under a pose of
// their own (a contraption's, a ship's).
package dev.engine_room.flywheel.api.visualization;

public interface VisualEmbedding extends VisualizationContext {
}
