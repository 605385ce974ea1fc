// Stand-in for Sable's BoundingBox3i: a box of whole blocks, corners inclusive; EMPTY holds none.
package dev.ryanhcode.sable.companion.math;

public class BoundingBox3i implements BoundingBox3ic {
    public static final BoundingBox3i EMPTY = new BoundingBox3i(0, 0, 0, -1, -1, -1);

    private final int minX;
    private final int minY;
    private final int minZ;
    private final int maxX;
    private final int maxY;
    private final int maxZ;

    public BoundingBox3i(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        this.minX = minX;
        this.minY = minY;
        this.minZ = minZ;
        this.maxX = maxX;
        this.maxY = maxY;
        this.maxZ = maxZ;
    }

    /** The smallest box holding every block, or EMPTY for none. */
    public static BoundingBox3i from(Iterable<net.minecraft.core.BlockPos> blocks) {
        BoundingBox3i box = EMPTY;
        for (net.minecraft.core.BlockPos pos : blocks) {
            box = box == EMPTY ? new BoundingBox3i(pos.getX(), pos.getY(), pos.getZ(), pos.getX(), pos.getY(), pos.getZ())
                : new BoundingBox3i(Math.min(box.minX, pos.getX()), Math.min(box.minY, pos.getY()), Math.min(box.minZ, pos.getZ()),
                    Math.max(box.maxX, pos.getX()), Math.max(box.maxY, pos.getY()), Math.max(box.maxZ, pos.getZ()));
        }
        return box;
    }

    @Override
    public int minX() {
        return minX;
    }

    @Override
    public int minY() {
        return minY;
    }

    @Override
    public int minZ() {
        return minZ;
    }

    @Override
    public int maxX() {
        return maxX;
    }

    @Override
    public int maxY() {
        return maxY;
    }

    @Override
    public int maxZ() {
        return maxZ;
    }

    @Override
    public String toString() {
        return "(" + minX + ", " + minY + ", " + minZ + ") - (" + maxX + ", " + maxY + ", " + maxZ + ")";
    }
}
