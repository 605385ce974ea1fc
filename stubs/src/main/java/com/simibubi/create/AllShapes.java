// Stand-in for Create's AllShapes: the block shapes of Create's blocks that the project names.
package com.simibubi.create;

import net.createmod.catnip.math.VoxelShaper;
import net.minecraft.world.phys.shapes.Shapes;

public final class AllShapes {
    /** A straight track: its sleepers and rails, a flat slab a quarter block high. */
    public static final VoxelShaper TRACK_ORTHO = VoxelShaper.forDirections(d -> Shapes.box(0, 0, 0, 1, 0.25, 1));

    private AllShapes() {
    }
}
