// Stand-in for Flywheel's VisualizationContext: where a visual makes its instances.
package dev.engine_room.flywheel.api.visualization;

public interface VisualizationContext {
}
