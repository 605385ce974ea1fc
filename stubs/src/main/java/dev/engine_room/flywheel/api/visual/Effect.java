// Stand-in for Flywheel's Effect: a thing in a level that makes its own visual.
package dev.engine_room.flywheel.api.visual;

import dev.engine_room.flywheel.api.visualization.VisualizationContext;

import net.minecraft.world.level.LevelAccessor;

public interface Effect {
    LevelAccessor level();

    EffectVisual<?> visualize(VisualizationContext ctx, float partialTick);
}
