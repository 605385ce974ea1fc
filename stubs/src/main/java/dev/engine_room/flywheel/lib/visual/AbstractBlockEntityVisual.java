// Stand-in for Flywheel's AbstractBlockEntityVisual: the visual of one block entity: its level,
// place and state, the instances it makes through its context, lit with the light at its place.
package dev.engine_room.flywheel.lib.visual;

import dev.engine_room.flywheel.api.instance.InstancerProvider;
import dev.engine_room.flywheel.api.visual.Visual;
import dev.engine_room.flywheel.api.visualization.VisualizationContext;
import dev.engine_room.flywheel.lib.instance.FlatLit;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public abstract class AbstractBlockEntityVisual<T extends BlockEntity> implements Visual {
    protected final VisualizationContext visualizationContext;
    protected final T blockEntity;
    protected final Level level;
    protected final BlockPos pos;
    protected final BlockState blockState;

    protected AbstractBlockEntityVisual(VisualizationContext context, T blockEntity, float partialTick) {
        this.visualizationContext = context;
        this.blockEntity = blockEntity;
        this.level = blockEntity.getLevel();
        this.pos = blockEntity.getBlockPos();
        this.blockState = blockEntity.getBlockState();
    }

    protected InstancerProvider instancerProvider() {
        return visualizationContext.instancerProvider();
    }

    /** The block's place relative to the context's render origin. */
    public BlockPos getVisualPosition() {
        Vec3i origin = visualizationContext.renderOrigin();
        return pos.subtract(origin);
    }

    protected void relight(FlatLit... instances) {
        int light = LevelRenderer.getLightColor(level, pos);
        for (FlatLit instance : instances) {
            if (instance != null) {
                instance.light(light);
            }
        }
    }

    public void updateLight(float partialTick) {
    }

    protected abstract void _delete();

    /**
     * Every call runs _delete in this stub; Flywheel's visuals run it only once.
     */
    @Override
    public final void delete() {
        _delete();
    }
}
