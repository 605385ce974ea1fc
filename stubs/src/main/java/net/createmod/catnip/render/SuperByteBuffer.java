// Stand-in for Catnip's SuperByteBuffer: a cached model with a transform built up before it is drawn.
// Plain: it keeps the transform (a pose stack), light and UV shift, and draws nothing; drawing or
// reset clears them as Catnip does.
package net.createmod.catnip.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

public class SuperByteBuffer {
    private final PoseStack transforms = new PoseStack();
    private final java.util.List<net.minecraft.client.renderer.block.model.BakedQuad> quads;
    private int light;
    private float uvShift;
    private int draws;

    public SuperByteBuffer() {
        this.quads = java.util.List.of();
    }

    /** A buffer of the model's quads (on every face) for the state. */
    public SuperByteBuffer(net.minecraft.client.resources.model.BakedModel model, net.minecraft.world.level.block.state.BlockState state) {
        java.util.List<net.minecraft.client.renderer.block.model.BakedQuad> all = new java.util.ArrayList<>(model.getQuads(state, null, net.minecraft.util.RandomSource.create()));
        for (net.minecraft.core.Direction side : net.minecraft.core.Direction.values()) {
            all.addAll(model.getQuads(state, side, net.minecraft.util.RandomSource.create()));
        }
        this.quads = java.util.List.copyOf(all);
    }

    /** The quads the buffer was made from. */
    public java.util.List<net.minecraft.client.renderer.block.model.BakedQuad> quads() {
        return quads;
    }

    /** Applies the pose to the transform built so far. */
    public SuperByteBuffer transform(PoseStack pose) {
        transforms.last().pose().mul(pose.last().pose());
        transforms.last().normal().mul(pose.last().normal());
        return this;
    }

    public SuperByteBuffer translate(double x, double y, double z) {
        transforms.translate(x, y, z);
        return this;
    }

    public SuperByteBuffer center() {
        return translate(0.5, 0.5, 0.5);
    }

    public SuperByteBuffer uncenter() {
        return translate(-0.5, -0.5, -0.5);
    }

    public SuperByteBuffer rotate(org.joml.Quaternionf rotation) {
        transforms.mulPose(rotation);
        return this;
    }

    public SuperByteBuffer rotateYDegrees(float degrees) {
        transforms.mulPose(new org.joml.Quaternionf().rotationY((float) Math.toRadians(degrees)));
        return this;
    }

    public SuperByteBuffer scale(float x, float y, float z) {
        transforms.scale(x, y, z);
        return this;
    }

    public SuperByteBuffer light(int packedLight) {
        light = packedLight;
        return this;
    }

    public SuperByteBuffer shiftUVScrolling(SpriteShiftEntry entry, float scroll) {
        uvShift = scroll;
        return this;
    }

    public void renderInto(PoseStack pose, VertexConsumer consumer) {
        draws++;
        reset();
    }

    public SuperByteBuffer reset() {
        transforms.setIdentity();
        light = 0;
        uvShift = 0;
        return this;
    }

    /** How many times this buffer was drawn. */
    public int draws() {
        return draws;
    }
}
