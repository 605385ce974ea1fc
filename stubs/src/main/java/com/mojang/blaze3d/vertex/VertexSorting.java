// Stand-in for Blaze3D's VertexSorting: how translucent quads are ordered (by distance to a point).
package com.mojang.blaze3d.vertex;

public interface VertexSorting {
    VertexSorting DISTANCE_TO_ORIGIN = byDistance(0, 0, 0);

    static VertexSorting byDistance(float x, float y, float z) {
        return new VertexSorting() {
        };
    }
}
