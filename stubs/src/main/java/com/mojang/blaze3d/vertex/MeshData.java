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
        this.vertices = new java.util.ArrayList<>(vertices);
    }

    /** Orders the quads farthest first by the sorting. */
    public void sortQuads(ByteBufferBuilder bytes, VertexSorting sorting) {
        // Reorders the vertices themselves and returns nothing, whereas Blaze3D's writes a sorted
        // index buffer and returns its sort state.
        java.util.List<java.util.List<Vertex>> quads = new java.util.ArrayList<>();
        for (int i = 0; i + 4 <= vertices.size(); i += 4) {
            quads.add(new java.util.ArrayList<>(vertices.subList(i, i + 4)));
        }
        quads.sort(java.util.Comparator.comparingDouble((java.util.List<Vertex> q) -> -sorting.distance(
            (q.get(0).x + q.get(2).x) / 2, (q.get(0).y + q.get(2).y) / 2, (q.get(0).z + q.get(2).z) / 2)));
        vertices.clear();
        quads.forEach(vertices::addAll);
    }

    public DrawState drawState() {
        return new DrawState(format, vertices.size(), mode);
    }

    /** The vertices in position-texture-colour layout (the colour's red byte first), in native order. */
    public java.nio.ByteBuffer vertexBuffer() {
        // Always 24 bytes a vertex in one layout, whatever the mesh's format; Blaze3D's gives the
        // vertex bytes in the mesh's own format.
        java.nio.ByteBuffer buffer = java.nio.ByteBuffer.allocate(vertices.size() * 24).order(java.nio.ByteOrder.nativeOrder());
        for (Vertex vertex : vertices) {
            buffer.putFloat(vertex.x).putFloat(vertex.y).putFloat(vertex.z).putFloat(vertex.u).putFloat(vertex.v);
            int c = vertex.color;
            buffer.put((byte) (c >> 16)).put((byte) (c >> 8)).put((byte) c).put((byte) (c >>> 24));
        }
        return buffer.flip();
    }

    /** What a draw of the mesh needs to know. */
    public record DrawState(VertexFormat format, int vertexCount, VertexFormat.Mode mode) {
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
