// Stand-in for Sable's BoundingBox3d: an axis-aligned box in doubles, from corners or from a
// Minecraft AABB.
package dev.ryanhcode.sable.companion.math;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;

public class BoundingBox3d implements BoundingBox3dc {
    public final double minX;
    public final double minY;
    public final double minZ;
    public final double maxX;
    public final double maxY;
    public final double maxZ;

    /** The box spanned by the two corners, in either order. */
    public BoundingBox3d(double x0, double y0, double z0, double x1, double y1, double z1) {
        minX = Math.min(x0, x1);
        minY = Math.min(y0, y1);
        minZ = Math.min(z0, z1);
        maxX = Math.max(x0, x1);
        maxY = Math.max(y0, y1);
        maxZ = Math.max(z0, z1);
    }

    /** The unit box of a block. */
    public BoundingBox3d(BlockPos pos) {
        this(pos.getX(), pos.getY(), pos.getZ(), pos.getX() + 1, pos.getY() + 1, pos.getZ() + 1);
    }

    /** The box spanned by the two corner points. */
    public BoundingBox3d(net.minecraft.world.phys.Vec3 a, net.minecraft.world.phys.Vec3 b) {
        this(a.x, a.y, a.z, b.x, b.y, b.z);
    }

    public BoundingBox3d(AABB box) {
        this(box.minX, box.minY, box.minZ, box.maxX, box.maxY, box.maxZ);
    }

    @Override
    public double minX() {
        return minX;
    }

    @Override
    public double minY() {
        return minY;
    }

    @Override
    public double minZ() {
        return minZ;
    }

    @Override
    public double maxX() {
        return maxX;
    }

    @Override
    public double maxY() {
        return maxY;
    }

    @Override
    public double maxZ() {
        return maxZ;
    }

    @Override
    public String toString() {
        return "BoundingBox3d[" + minX + ", " + minY + ", " + minZ + " -> " + maxX + ", " + maxY + ", " + maxZ + "]";
    }
}
