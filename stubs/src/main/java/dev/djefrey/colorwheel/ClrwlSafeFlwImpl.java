// Stand-in for Colorwheel's ClrwlSafeFlwImpl: the bridge Iris's shadow pass calls into Flywheel
// through. Submitting the shadow pass's render context has the level's Flywheel visuals drawn into
// the shadow map by the level's render dispatcher (drawing itself is plain).
package dev.djefrey.colorwheel;

import dev.djefrey.colorwheel.engine.ShadowRenderContext;
import dev.engine_room.flywheel.impl.visualization.VisualizationManagerImpl;

import net.minecraft.client.multiplayer.ClientLevel;

public class ClrwlSafeFlwImpl {
    public static final ClrwlSafeFlwImpl INSTANCE = new ClrwlSafeFlwImpl();

    public void submitShadowRenderContext(ClientLevel level) {
        VisualizationManagerImpl manager = VisualizationManagerImpl.get(level);
        if (manager != null) {
            manager.renderDispatcher().afterEntities(new ShadowRenderContext(level));
        }
    }
}
