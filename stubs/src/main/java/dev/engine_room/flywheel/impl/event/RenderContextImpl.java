// Stand-in for Flywheel's RenderContextImpl: the render context of one level draw, made from the
// frame's renderer, matrices and camera.
package dev.engine_room.flywheel.impl.event;

import dev.engine_room.flywheel.api.backend.RenderContext;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderBuffers;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;

public record RenderContextImpl(LevelRenderer renderer, ClientLevel level, RenderBuffers buffers,
                                Matrix4fc modelView, Matrix4fc projection, Matrix4fc viewProjection,
                                Camera camera, float partialTick) implements RenderContext {
    public static RenderContextImpl create(LevelRenderer renderer, ClientLevel level, RenderBuffers buffers,
                                           Matrix4fc modelView, Matrix4fc projection, Camera camera, float partialTick) {
        return new RenderContextImpl(renderer, level, buffers, new Matrix4f(modelView), new Matrix4f(projection),
            new Matrix4f(projection).mul(modelView), camera, partialTick);
    }
}
