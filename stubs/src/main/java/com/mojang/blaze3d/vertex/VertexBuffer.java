// Stand-in for Blaze3D's VertexBuffer: keeps the mesh uploaded to it and counts its draws.
package com.mojang.blaze3d.vertex;

import net.minecraft.client.renderer.ShaderInstance;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;

public class VertexBuffer implements AutoCloseable {
    @Nullable
    private static VertexBuffer bound;

    @Nullable
    private MeshData uploaded;
    private int drawCount;
    private boolean closed;

    /**
     * Usage is ignored and no GPU buffer is made, unlike Blaze3D.
     */
    public VertexBuffer(Usage usage) {
    }

    public void bind() {
        bound = this;
    }

    public static void unbind() {
        bound = null;
    }

    public void upload(MeshData data) {
        uploaded = data;
    }

    @Nullable
    public MeshData getUploaded() {
        return uploaded;
    }

    /**
     * Only counts the call; unlike Blaze3D, nothing is drawn.
     */
    public void drawWithShader(Matrix4f modelView, Matrix4f projection, @Nullable ShaderInstance shader) {
        drawCount++;
    }

    public void draw() {
        drawCount++;
    }

    public int getDrawCount() {
        return drawCount;
    }

    public boolean isInvalid() {
        return closed;
    }

    @Override
    public void close() {
        closed = true;
    }

    public enum Usage { STATIC, DYNAMIC }
}
