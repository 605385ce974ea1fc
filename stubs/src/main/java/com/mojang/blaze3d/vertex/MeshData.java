// Stand-in for Blaze3D's MeshData: the vertices a BufferBuilder built, readable by callers.
package com.mojang.blaze3d.vertex;

import java.util.List;

public class MeshData implements AutoCloseable {
    public final VertexFormat.Mode mode;
    public final VertexFormat format;
    public final List<Vertex> vertices;

    public MeshData(VertexFormat.Mode mode, VertexFormat format, List<Vertex> vertices) {
        this.mode = mode;
        this.format = format;
        this.vertices = vertices;
    }

    public int vertexCount() {
        return vertices.size();
    }

    @Override
    public void close() {
    }

    /** One written vertex. */
    public static final class Vertex {
        public final float x;
        public final float y;
        public final float z;
        public int color = -1;
        public float u;
        public float v;
        public int light;
        public float normalX;
        public float normalY;
        public float normalZ;

        Vertex(float x, float y, float z) {
            this.x = x;
            this.y = y;
            this.z = z;
        }

        public int alpha() {
            return color >>> 24;
        }
    }
}
