// Stand-in for Colorwheel's TranslucentRenderContext: the render context of a translucent pass.
package dev.djefrey.colorwheel.engine;

import dev.engine_room.flywheel.api.backend.RenderContext;

import net.minecraft.client.multiplayer.ClientLevel;

public record TranslucentRenderContext(ClientLevel level) implements RenderContext {
}
