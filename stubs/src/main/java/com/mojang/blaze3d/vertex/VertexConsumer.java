// Stand-in for Blaze3D's VertexConsumer: where vertices are written, one element at a time or whole.
package com.mojang.blaze3d.vertex;

public interface VertexConsumer {
    VertexConsumer addVertex(float x, float y, float z);

    VertexConsumer setColor(int red, int green, int blue, int alpha);

    VertexConsumer setUv(float u, float v);

    VertexConsumer setUv1(int u, int v);

    VertexConsumer setUv2(int u, int v);

    VertexConsumer setNormal(float x, float y, float z);

    default VertexConsumer setColor(int argb) {
        return setColor(argb >> 16 & 0xFF, argb >> 8 & 0xFF, argb & 0xFF, argb >>> 24);
    }

    default VertexConsumer setColor(float red, float green, float blue, float alpha) {
        return setColor((int) (red * 255), (int) (green * 255), (int) (blue * 255), (int) (alpha * 255));
    }

    default VertexConsumer setOverlay(int overlay) {
        return setUv1(overlay & 0xFFFF, overlay >> 16 & 0xFFFF);
    }

    default VertexConsumer setLight(int light) {
        return setUv2(light & 0xFFFF, light >> 16 & 0xFFFF);
    }

    /**
     * Writes a model quad: each vertex's position (the first three ints, as float bits) through the
     * pose, the colour given, its uv (ints 4 and 5), the overlay and light given, and the face normal.
     */
    default void putBulkData(PoseStack.Pose pose, net.minecraft.client.renderer.block.model.BakedQuad quad,
                             float red, float green, float blue, float alpha, int light, int overlay) {
        int[] vertices = quad.getVertices();
        int stride = vertices.length / 4;
        org.joml.Vector3f normal = pose.normal().transform(new org.joml.Vector3f(
            quad.getDirection().getStepX(), quad.getDirection().getStepY(), quad.getDirection().getStepZ()));
        for (int v = 0; v < 4; v++) {
            org.joml.Vector4f at = pose.pose().transform(new org.joml.Vector4f(Float.intBitsToFloat(vertices[v * stride]),
                Float.intBitsToFloat(vertices[v * stride + 1]), Float.intBitsToFloat(vertices[v * stride + 2]), 1f));
            addVertex(at.x(), at.y(), at.z()).setColor(red, green, blue, alpha)
                .setUv(Float.intBitsToFloat(vertices[v * stride + 4]), Float.intBitsToFloat(vertices[v * stride + 5]))
                .setOverlay(overlay).setLight(light).setNormal(normal.x(), normal.y(), normal.z());
        }
    }

    default void addVertex(float x, float y, float z, int color, float u, float v, int overlay, int light,
                           float normalX, float normalY, float normalZ) {
        addVertex(x, y, z).setColor(color).setUv(u, v).setOverlay(overlay).setLight(light)
            .setNormal(normalX, normalY, normalZ);
    }
}
