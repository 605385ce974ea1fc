// Stand-in for Flywheel's VisualizationEventHandler: on a client tick the level's visual manager
// applies what was queued.
package dev.engine_room.flywheel.impl.visualization;

import net.minecraft.client.Minecraft;
import net.minecraft.world.level.Level;

public final class VisualizationEventHandler {
    private VisualizationEventHandler() {
    }

    public static void onClientTick(Minecraft minecraft, Level level) {
        VisualizationManagerImpl manager = VisualizationManagerImpl.get(level);
        if (manager != null) {
            manager.blockEntities().flush();
            manager.entities().flush();
            manager.effects().flush();
        }
    }
}
