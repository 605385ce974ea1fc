// Stand-in for Flywheel's VisualizationHelper: queues a block entity's visual for an update in
// its level's visualization manager.
package dev.engine_room.flywheel.lib.visualization;

import dev.engine_room.flywheel.impl.visualization.VisualizationManagerImpl;

import net.minecraft.world.level.block.entity.BlockEntity;

public final class VisualizationHelper {
    private VisualizationHelper() {
    }

    public static void queueUpdate(BlockEntity blockEntity) {
        VisualizationManagerImpl manager = VisualizationManagerImpl.get(blockEntity.getLevel());
        if (manager != null) {
            manager.blockEntities().queueUpdate(blockEntity);
        }
    }
}
