// Stand-in for Create's SafeBlockEntityRenderer: a block entity renderer that skips block entities
// no longer in their level, and culls items drawn farther than the block entity view distance
// from the camera.
package com.simibubi.create.foundation.blockEntity.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

public abstract class SafeBlockEntityRenderer<T extends BlockEntity> implements BlockEntityRenderer<T> {
    private static final double VIEW_DISTANCE = 64;

    public final void render(T be, float partialTicks, PoseStack ms, MultiBufferSource buffer, int light, int overlay) {
        if (be.getLevel() != null && !be.isRemoved()) {
            renderSafe(be, partialTicks, ms, buffer, light, overlay);
        }
    }

    protected abstract void renderSafe(T be, float partialTicks, PoseStack ms, MultiBufferSource buffer, int light, int overlay);

    public boolean shouldCullItem(Vec3 itemPos, Level level) {
        Vec3 camera = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
        return itemPos.distanceTo(camera) > VIEW_DISTANCE;
    }
}
