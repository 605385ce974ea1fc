// Stand-in for Flywheel's RenderContext: the frame a pass is drawn for: its level, and the
// renderer, buffers, matrices, camera and partial tick of the game's frame unless a pass gives its own.
package dev.engine_room.flywheel.api.backend;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderBuffers;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;

public interface RenderContext {
    ClientLevel level();

    default LevelRenderer renderer() {
        return Minecraft.getInstance().levelRenderer;
    }

    default RenderBuffers buffers() {
        return Minecraft.getInstance().renderBuffers();
    }

    default Matrix4fc modelView() {
        return new Matrix4f();
    }

    default Matrix4fc projection() {
        return new Matrix4f();
    }

    default Matrix4fc viewProjection() {
        return new Matrix4f(projection()).mul(modelView());
    }

    default Camera camera() {
        return Minecraft.getInstance().gameRenderer.getMainCamera();
    }

    default float partialTick() {
        return Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(false);
    }
}
