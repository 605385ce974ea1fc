// Stand-in for Minecraft's DebugRenderer: the debug overlays drawn after the level. It draws nothing.
package net.minecraft.client.renderer.debug;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;

public class DebugRenderer {
    public void render(PoseStack poseStack, MultiBufferSource.BufferSource bufferSource, double camX, double camY, double camZ) {
    }
}
