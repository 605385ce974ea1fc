// Stand-in for Create's AllShapes: the block shapes of Create's blocks that the project names.
package com.simibubi.create;

import net.createmod.catnip.math.VoxelShaper;
import net.minecraft.world.phys.shapes.Shapes;

public final class AllShapes {
    /** A straight track: its sleepers and rails, a flat slab a quarter block high. */
    public static final VoxelShaper TRACK_ORTHO = VoxelShaper.forDirections(d -> Shapes.box(0, 0, 0, 1, 0.25, 1));

    /** Poles through the block's middle along the axis it faces, 6 and 8 pixels thick (shafts, pipes). */
    public static final VoxelShaper SIX_VOXEL_POLE = pole(6), EIGHT_VOXEL_POLE = pole(8);

    private static VoxelShaper pole(int thickness) {
        double lo = (16 - thickness) / 32.0;
        double hi = 1 - lo;
        return VoxelShaper.forDirections(d -> switch (d.getAxis()) {
            case X -> Shapes.box(0, lo, lo, 1, hi, hi);
            case Y -> Shapes.box(lo, 0, lo, hi, 1, hi);
            case Z -> Shapes.box(lo, lo, 0, hi, hi, 1);
        });
    }

    private AllShapes() {
    }
}
