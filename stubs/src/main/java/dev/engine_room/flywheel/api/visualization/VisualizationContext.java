// Stand-in for Flywheel's VisualizationContext: where a visual makes its instances.
package dev.engine_room.flywheel.api.visualization;

import net.minecraft.core.Vec3i;

public interface VisualizationContext {
    /** The block position instances of this context are drawn relative to. */
    Vec3i renderOrigin();
}
