// Stand-in for Flywheel's RenderContext: the frame a pass is drawn for: its level.
package dev.engine_room.flywheel.api.backend;

import net.minecraft.client.multiplayer.ClientLevel;

public interface RenderContext {
    ClientLevel level();
}
