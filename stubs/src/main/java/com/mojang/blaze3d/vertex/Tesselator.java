// Stand-in for Blaze3D's Tesselator: begins a BufferBuilder.
package com.mojang.blaze3d.vertex;

public class Tesselator {
    private final ByteBufferBuilder bytes = new ByteBufferBuilder(786432);

    public static Tesselator getInstance() {
        return com.mojang.blaze3d.systems.RenderSystem.renderThreadTesselator();
    }

    public BufferBuilder begin(VertexFormat.Mode mode, VertexFormat format) {
        return new BufferBuilder(bytes, mode, format);
    }
}
