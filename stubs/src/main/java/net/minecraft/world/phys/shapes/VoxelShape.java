// Stand-in for Minecraft's VoxelShape: a block-local shape kept as a list of boxes; Sable iterates
// them one by one (FastVoxelShapeIterable).
package net.minecraft.world.phys.shapes;

import java.util.List;
import net.minecraft.world.phys.AABB;

public class VoxelShape implements dev.ryanhcode.sable.mixinterface.voxel_shape_iteration.FastVoxelShapeIterable {
    final List<AABB> boxes;

    VoxelShape(List<AABB> boxes) {
        this.boxes = List.copyOf(boxes);
    }

    public boolean isEmpty() {
        return boxes.isEmpty();
    }

    public List<AABB> toAabbs() {
        return boxes;
    }

    /** The box around the whole shape; an empty shape has none. */
    public AABB bounds() {
        if (boxes.isEmpty()) {
            throw new UnsupportedOperationException("No bounds for empty shape");
        }
        AABB all = boxes.get(0);
        for (AABB box : boxes) {
            all = all.minmax(box);
        }
        return all;
    }

    /** The same space as few boxes as the cell merge finds. */
    public VoxelShape optimize() {
        return Shapes.join(this, Shapes.empty(), BooleanOp.OR);
    }

    @Override
    public java.util.Iterator<dev.ryanhcode.sable.companion.math.BoundingBox3dc> sable$allBoxes() {
        return boxes.stream().<dev.ryanhcode.sable.companion.math.BoundingBox3dc>map(dev.ryanhcode.sable.companion.math.BoundingBox3d::new).iterator();
    }

    @Override
    public String toString() {
        return "VoxelShape" + boxes;
    }
}
