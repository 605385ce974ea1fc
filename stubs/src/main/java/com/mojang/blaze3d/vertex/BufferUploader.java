// Stand-in for Blaze3D's BufferUploader: a draw keeps the mesh last drawn and counts draws; nothing
// reaches a GPU.
package com.mojang.blaze3d.vertex;

import org.jetbrains.annotations.Nullable;

public class BufferUploader {
    @Nullable
    private static MeshData lastDrawn;
    private static int drawCount;

    public static void draw(MeshData data) {
        lastDrawn = data;
        drawCount++;
    }

    public static void drawWithShader(MeshData data) {
        draw(data);
    }

    @Nullable
    public static MeshData getLastDrawn() {
        return lastDrawn;
    }

    public static int getDrawCount() {
        return drawCount;
    }
}
