// Stand-in for Flywheel's VisualizationManagerImpl: the visuals of one client level (block
// entities, entities, effects). Only client levels have one; it is made on first use, and gets the
// engine of the backend in use at the first frame drawn with a backend on.
package dev.engine_room.flywheel.impl.visualization;

import dev.engine_room.flywheel.api.backend.BackendManager;
import dev.engine_room.flywheel.api.backend.Engine;
import dev.engine_room.flywheel.api.visual.Effect;
import dev.engine_room.flywheel.impl.visualization.storage.Storage;
import dev.engine_room.flywheel.lib.util.LevelAttached;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.jetbrains.annotations.Nullable;

public class VisualizationManagerImpl implements dev.engine_room.flywheel.api.visualization.VisualizationManager {
    private static final LevelAttached<VisualizationManagerImpl> MANAGERS = new LevelAttached<>(VisualizationManagerImpl::new);

    private final LevelAccessor level;
    @Nullable
    private LateInit lateInit;

    private final VisualManagerImpl<BlockEntity, Storage<BlockEntity>> blockEntities = new VisualManagerImpl<>(new Storage<>());
    private final VisualManagerImpl<Entity, Storage<Entity>> entities = new VisualManagerImpl<>(new Storage<>());
    private final VisualManagerImpl<Effect, Storage<Effect>> effects = new VisualManagerImpl<>(new Storage<>());

    private VisualizationManagerImpl(LevelAccessor level) {
        this.level = level;
    }

    public static boolean supportsVisualization(@Nullable LevelAccessor level) {
        return level != null && level.isClientSide();
    }

    @Nullable
    public static VisualizationManagerImpl get(@Nullable LevelAccessor level) {
        return supportsVisualization(level) ? MANAGERS.get(level) : null;
    }

    public VisualManagerImpl<BlockEntity, ?> blockEntities() {
        return blockEntities;
    }

    @Override
    public VisualManagerImpl<Entity, ?> entities() {
        return entities;
    }

    public VisualManagerImpl<Effect, ?> effects() {
        return effects;
    }

    private final RenderDispatcher renderDispatcher = new RenderDispatcher();

    public RenderDispatcher renderDispatcher() {
        return renderDispatcher;
    }

    /** Where a frame's passes come in: the start of the level's draw (the engine's render origin
     * follows the camera), then after its entities. Plain: it keeps the context of the last start
     * and counts the passes drawn. */
    public final class RenderDispatcher {
        @Nullable
        private dev.engine_room.flywheel.api.backend.RenderContext started;
        private int passes;

        public void onStartLevelRender(dev.engine_room.flywheel.api.backend.RenderContext context) {
            if (lateInit == null && BackendManager.isBackendOn()) {
                lateInit = new LateInit(BackendManager.currentBackend().createEngine(level));
            }
            if (lateInit != null) {
                lateInit.beginFrame(context.camera());
            }
            started = context;
        }

        public void afterEntities(dev.engine_room.flywheel.api.backend.RenderContext context) {
            passes++;
        }

        @Nullable
        public dev.engine_room.flywheel.api.backend.RenderContext started() {
            return started;
        }

        public int passes() {
            return passes;
        }
    }

    /** What the manager sets up once the backend is known: its engine. */
    private record LateInit(Engine engine) {
        void beginFrame(net.minecraft.client.Camera camera) {
            engine.updateRenderOrigin(camera);
        }
    }
}
