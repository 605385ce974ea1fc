// Stand-in for Minecraft's Shapes: builds and combines VoxelShapes. Combining cuts space into the
// cells between all box faces, applies the op per cell and merges the kept cells back into boxes.
package net.minecraft.world.phys.shapes;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import net.minecraft.world.phys.AABB;

public final class Shapes {
    private static final VoxelShape EMPTY = new VoxelShape(List.of());
    private static final VoxelShape BLOCK = new VoxelShape(List.of(new AABB(0, 0, 0, 1, 1, 1)));

    private Shapes() {
    }

    public static VoxelShape empty() {
        return EMPTY;
    }

    public static VoxelShape block() {
        return BLOCK;
    }

    public static VoxelShape box(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        if (minX > maxX || minY > maxY || minZ > maxZ) {
            throw new IllegalArgumentException("The min values need to be smaller or equals to the max values");
        }
        return create(new AABB(minX, minY, minZ, maxX, maxY, maxZ));
    }

    /** A shape of one box; a box flat on any axis is empty. */
    public static VoxelShape create(AABB box) {
        // Only a size of zero or less counts as flat in this stub, whereas Minecraft's
        // Shapes.create also treats any size under 1.0E-7 as empty and returns the shared
        // full-block shape for a unit cube.
        if (box.getXsize() <= 0 || box.getYsize() <= 0 || box.getZsize() <= 0) {
            return EMPTY;
        }
        return new VoxelShape(List.of(box));
    }

    public static VoxelShape or(VoxelShape first, VoxelShape second) {
        return join(first, second, BooleanOp.OR);
    }

    public static VoxelShape join(VoxelShape first, VoxelShape second, BooleanOp op) {
        if (op.apply(false, false)) {
            throw new IllegalArgumentException("An op that keeps empty space gives an infinite shape");
        }
        double[] xs = cuts(first, second, 0);
        double[] ys = cuts(first, second, 1);
        double[] zs = cuts(first, second, 2);
        int nx = Math.max(xs.length - 1, 0);
        int ny = Math.max(ys.length - 1, 0);
        int nz = Math.max(zs.length - 1, 0);
        boolean[][][] kept = new boolean[nx][ny][nz];
        for (int i = 0; i < nx; i++) {
            for (int j = 0; j < ny; j++) {
                for (int k = 0; k < nz; k++) {
                    double cx = (xs[i] + xs[i + 1]) / 2;
                    double cy = (ys[j] + ys[j + 1]) / 2;
                    double cz = (zs[k] + zs[k + 1]) / 2;
                    kept[i][j][k] = op.apply(covers(first, cx, cy, cz), covers(second, cx, cy, cz));
                }
            }
        }
        return new VoxelShape(merge(kept, xs, ys, zs));
    }

    private static double[] cuts(VoxelShape a, VoxelShape b, int axis) {
        TreeSet<Double> set = new TreeSet<>();
        for (VoxelShape shape : List.of(a, b)) {
            for (AABB box : shape.boxes) {
                set.add(axis == 0 ? box.minX : axis == 1 ? box.minY : box.minZ);
                set.add(axis == 0 ? box.maxX : axis == 1 ? box.maxY : box.maxZ);
            }
        }
        return set.stream().mapToDouble(Double::doubleValue).toArray();
    }

    private static boolean covers(VoxelShape shape, double x, double y, double z) {
        for (AABB box : shape.boxes) {
            if (box.contains(x, y, z)) {
                return true;
            }
        }
        return false;
    }

    /** Greedy merge: each unclaimed kept cell grows along x, then y, then z while whole rows stay kept. */
    private static List<AABB> merge(boolean[][][] kept, double[] xs, double[] ys, double[] zs) {
        List<AABB> out = new ArrayList<>();
        int nx = kept.length;
        int ny = nx == 0 ? 0 : kept[0].length;
        int nz = ny == 0 ? 0 : kept[0][0].length;
        for (int k = 0; k < nz; k++) {
            for (int j = 0; j < ny; j++) {
                for (int i = 0; i < nx; i++) {
                    if (!kept[i][j][k]) {
                        continue;
                    }
                    int i2 = i + 1;
                    while (i2 < nx && kept[i2][j][k]) {
                        i2++;
                    }
                    int j2 = j + 1;
                    while (j2 < ny && full(kept, i, i2, j2, j2 + 1, k, k + 1)) {
                        j2++;
                    }
                    int k2 = k + 1;
                    while (k2 < nz && full(kept, i, i2, j, j2, k2, k2 + 1)) {
                        k2++;
                    }
                    for (int a = i; a < i2; a++) {
                        for (int b = j; b < j2; b++) {
                            for (int c = k; c < k2; c++) {
                                kept[a][b][c] = false;
                            }
                        }
                    }
                    out.add(new AABB(xs[i], ys[j], zs[k], xs[i2], ys[j2], zs[k2]));
                }
            }
        }
        return out;
    }

    private static boolean full(boolean[][][] kept, int i1, int i2, int j1, int j2, int k1, int k2) {
        for (int a = i1; a < i2; a++) {
            for (int b = j1; b < j2; b++) {
                for (int c = k1; c < k2; c++) {
                    if (!kept[a][b][c]) {
                        return false;
                    }
                }
            }
        }
        return true;
    }
}
