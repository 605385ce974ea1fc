// Stand-in for Sodium's ChunkVertexType: a terrain vertex format.
package net.caffeinemc.mods.sodium.client.render.chunk.vertex.format;

public record ChunkVertexType(String name) {
    public static final ChunkVertexType COMPACT = new ChunkVertexType("compact");
    public static final ChunkVertexType EXTENDED = new ChunkVertexType("iris_extended");
}
