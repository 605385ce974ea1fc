// Stand-in for Sable's FastVoxelShapeIterable: a VoxelShape's boxes, block-relative, one by one.
package dev.ryanhcode.sable.mixinterface.voxel_shape_iteration;

import java.util.Iterator;

import dev.ryanhcode.sable.companion.math.BoundingBox3dc;

public interface FastVoxelShapeIterable {
    Iterator<BoundingBox3dc> sable$allBoxes();
}
