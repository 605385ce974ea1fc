// Stand-in for Sable's SubLevelRenderDispatcher: what draws the client's ships each frame; its
// block entities go through a BlockEntityRenderer handed in by the level renderer.
package dev.ryanhcode.sable.sublevel.render.dispatcher;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.world.level.block.entity.BlockEntity;

public interface SubLevelRenderDispatcher {
    /** Draws one block entity of a ship; the pose stack maps the block's own frame to the camera-relative world. */
    @FunctionalInterface
    interface BlockEntityRenderer {
        void render(BlockEntity blockEntity, PoseStack poseStack, float partialTick, double cameraX, double cameraY, double cameraZ);
    }
}
