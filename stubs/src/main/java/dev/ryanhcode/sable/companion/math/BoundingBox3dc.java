// Stand-in for Sable's BoundingBox3dc: the read-only view of an axis-aligned box in doubles.
package dev.ryanhcode.sable.companion.math;

public interface BoundingBox3dc {
    double minX();

    double minY();

    double minZ();

    double maxX();

    double maxY();

    double maxZ();

    default double volume() {
        return (maxX() - minX()) * (maxY() - minY()) * (maxZ() - minZ());
    }

    /** Overlap with positive volume; boxes that only touch do not intersect. */
    default boolean intersects(BoundingBox3dc other) {
        return minX() < other.maxX() && maxX() > other.minX()
            && minY() < other.maxY() && maxY() > other.minY()
            && minZ() < other.maxZ() && maxZ() > other.minZ();
    }
}
