// Stand-in for Create's KineticBlockEntityRenderer: the shaft state along an axis that turning
// parts are drawn from.
package com.simibubi.create.content.kinetics.base;

import com.simibubi.create.AllBlocks;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;

public final class KineticBlockEntityRenderer {
    private KineticBlockEntityRenderer() {
    }

    public static BlockState shaft(Direction.Axis axis) {
        return AllBlocks.SHAFT.getDefaultState().setValue(RotatedPillarKineticBlock.AXIS, axis);
    }
}
