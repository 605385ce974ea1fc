// Stand-in for Blaze3D's VertexSorting: how translucent quads are ordered, by a distance key per quad
// centre (drawn farthest first).
package com.mojang.blaze3d.vertex;

public interface VertexSorting {
    VertexSorting DISTANCE_TO_ORIGIN = byDistance(0, 0, 0);

    /** The key of a quad centre; larger is drawn first. */
    float distance(float x, float y, float z);

    static VertexSorting byDistance(float originX, float originY, float originZ) {
        return (x, y, z) -> {
            float dx = x - originX;
            float dy = y - originY;
            float dz = z - originZ;
            return dx * dx + dy * dy + dz * dz;
        };
    }
}
