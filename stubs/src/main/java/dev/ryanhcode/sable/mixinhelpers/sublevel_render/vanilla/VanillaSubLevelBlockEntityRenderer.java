// Stand-in for Sable's block-entity renderer of ships in the vanilla pipeline: it draws each of a
// ship's block entities through the game's dispatcher into the buffers it was given.
package dev.ryanhcode.sable.mixinhelpers.sublevel_render.vanilla;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.world.level.block.entity.BlockEntity;

public class VanillaSubLevelBlockEntityRenderer {
    private final RenderBuffers renderBuffers;

    public VanillaSubLevelBlockEntityRenderer(RenderBuffers renderBuffers) {
        this.renderBuffers = renderBuffers;
    }

    public void renderSingleBE(BlockEntity blockEntity, PoseStack poseStack, float partialTick, double cameraX, double cameraY, double cameraZ) {
        Minecraft.getInstance().getBlockEntityRenderDispatcher().render(blockEntity, partialTick, poseStack, renderBuffers.bufferSource());
    }
}
