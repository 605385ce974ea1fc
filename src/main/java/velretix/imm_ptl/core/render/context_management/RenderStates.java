/*
 * Per-frame render state: the frame count, the camera and projection the frame started with, and
 * the player's dimension then.
 */
package velretix.imm_ptl.core.render.context_management;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

import org.joml.Matrix4f;

public final class RenderStates {
    /** Counts frames; per-frame caches compare it. */
    public static int frameIndex = 0;
    public static float partialTick = 0;
    public static Camera originalCamera = Minecraft.getInstance().gameRenderer.getMainCamera();
    public static Matrix4f basicProjectionMatrix = new Matrix4f();
    public static ResourceKey<Level> originalPlayerDimension = Level.OVERWORLD;

    private RenderStates() {
    }

    /** Recomputes the frame's info, also after a mid-frame player move. */
    public static void updatePreRenderInfo(float partialTicks) {
        Minecraft minecraft = Minecraft.getInstance();
        partialTick = partialTicks;
        originalCamera = minecraft.gameRenderer.getMainCamera();
        basicProjectionMatrix = new Matrix4f(RenderSystem.getProjectionMatrix());
        if (minecraft.level != null) {
            originalPlayerDimension = minecraft.level.dimension();
        }
    }
}
