// Stand-in for Create's CarriageContraptionEntityRenderer: draws a train carriage when no Flywheel
// backend is on, from a pose at the carriage's position. Drawing is plain: the carriage's blocks go
// to the buffers as their models' quads, turned with the carriage; each bogey's pose is turned to
// its heading, and where that pose points (its x axis) is kept as the bogey's drawing.
package com.simibubi.create.content.trains.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate.StructureBlockInfo;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public class CarriageContraptionEntityRenderer {
    /** Where each bogey drawn by the last render points, in order. */
    public final List<Vector3f> bogeyHeadings = new ArrayList<>();

    /** Whether the carriage is in view: its box meets the frustum. */
    public boolean shouldRender(CarriageContraptionEntity entity, Frustum frustum, double camX, double camY, double camZ) {
        return frustum.isVisible(entity.getBoundingBox());
    }

    public void render(CarriageContraptionEntity entity, float yaw, float partialTicks, PoseStack ms,
                       MultiBufferSource buffers, int overlay) {
        float carriageYaw = entity.getYawAt(partialTicks);
        int light = LevelRenderer.getLightColor(entity.level(), entity.blockPosition());
        ms.pushPose();
        ms.translate(0.5, 0.5, 0.5);
        ms.mulPose(new Quaternionf().rotationY((float) Math.toRadians(carriageYaw)));
        ms.translate(-0.5, -0.5, -0.5);
        renderStructure(entity, ms, buffers, light, overlay);
        ms.popPose();
        bogeyHeadings.clear();
        for (CarriageBogey bogey : entity.getCarriage() == null ? List.<CarriageBogey>of() : entity.getCarriage().bogeys) {
            if (bogey != null) {
                ms.pushPose();
                translateBogey(ms, bogey, carriageYaw, partialTicks);
                bogeyHeadings.add(ms.last().pose().transformDirection(new Vector3f(1, 0, 0)));
                ms.popPose();
            }
        }
    }

    /** Create's vanilla drawing of the carriage's blocks, as their models' quads. */
    public void renderStructure(CarriageContraptionEntity entity, PoseStack ms, MultiBufferSource buffers, int light, int overlay) {
        for (StructureBlockInfo block : entity.getContraption().getBlocks().values()) {
            ms.pushPose();
            ms.translate(block.pos().getX(), block.pos().getY(), block.pos().getZ());
            for (BakedQuad quad : Minecraft.getInstance().getBlockRenderer().getBlockModel(block.state())
                .getQuads(block.state(), null, RandomSource.create())) {
                buffers.getBuffer(RenderType.solid()).putBulkData(ms.last(), quad, 1, 1, 1, 1, light, overlay);
            }
            ms.popPose();
        }
    }

    /** Turns the pose to the bogey's heading; viewYRot is the carriage's. */
    public static void translateBogey(PoseStack ms, CarriageBogey bogey, float viewYRot, float partialTicks) {
        ms.mulPose(new Quaternionf().rotationY((float) Math.toRadians(bogey.yaw.getValue(partialTicks))));
    }
}
