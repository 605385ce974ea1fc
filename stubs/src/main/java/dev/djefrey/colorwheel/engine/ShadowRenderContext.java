// Stand-in for Colorwheel's ShadowRenderContext: the render context of a shadow pass.
package dev.djefrey.colorwheel.engine;

import dev.engine_room.flywheel.api.backend.RenderContext;

import net.minecraft.client.multiplayer.ClientLevel;

public record ShadowRenderContext(ClientLevel level) implements RenderContext {
}
