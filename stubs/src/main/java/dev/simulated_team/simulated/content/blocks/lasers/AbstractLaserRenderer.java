// Stand-in for Simulated's AbstractLaserRenderer: draws a laser's beam as one quad, 1/8 block
// wide, from the block's centre along its facing, in the laser render type.
package dev.simulated_team.simulated.content.blocks.lasers;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.simulated_team.simulated.index.SimRenderTypes;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector4f;

public abstract class AbstractLaserRenderer<T extends AbstractLaserBlockEntity> implements BlockEntityRenderer<T> {
    /** The beam's colour and alpha. */
    public abstract Vector4f getColors(BlockEntity blockEntity, float partialTick);

    public float getLaserLength(LaserBehaviour laser) {
        return laser.getRange();
    }

    public void render(T blockEntity, float partialTick, PoseStack pose, MultiBufferSource buffers, int light, int overlay) {
        LaserBehaviour laser = blockEntity.getLaser();
        if (!laser.shouldCast()) {
            return;
        }
        pose.pushPose();
        transformPose(blockEntity, laser, pose);
        createLaser(getColors(blockEntity, partialTick), pose, buffers, laser.getRange(), getLaserLength(laser));
        pose.popPose();
    }

    /** Moves the pose to the block's centre, its z axis along the beam. */
    protected void transformPose(AbstractLaserBlockEntity blockEntity, LaserBehaviour laser, PoseStack pose) {
        pose.translate(0.5, 0.5, 0.5);
        Direction facing = laser.getFacing();
        pose.last().pose().rotate(new Quaternionf().rotationTo(0, 0, 1, facing.getStepX(), facing.getStepY(), facing.getStepZ()));
    }

    protected void createLaser(Vector4f colors, PoseStack pose, MultiBufferSource buffers, float range, float length) {
        VertexConsumer consumer = buffers.getBuffer(SimRenderTypes.laser());
        Matrix4f matrix = pose.last().pose();
        float w = 1 / 16F;
        float[][] corners = {{-w, 0, 0}, {w, 0, 0}, {w, 0, length}, {-w, 0, length}};
        for (float[] c : corners) {
            Vector3f at = matrix.transformPosition(new Vector3f(c[0], c[1], c[2]));
            consumer.addVertex(at.x, at.y, at.z).setColor(colors.x, colors.y, colors.z, colors.w);
        }
    }
}
