// Stand-in for Flywheel's VisualizationContext: where a visual makes its instances.
package dev.engine_room.flywheel.api.visualization;

import dev.engine_room.flywheel.api.instance.InstancerProvider;

import net.minecraft.core.Vec3i;

public interface VisualizationContext {
    /** The block position instances of this context are drawn relative to. */
    Vec3i renderOrigin();

    /** Where the context's instancers come from: a plain provider, shared. */
    default InstancerProvider instancerProvider() {
        return PLAIN;
    }

    InstancerProvider.Plain PLAIN = new InstancerProvider.Plain();
}
