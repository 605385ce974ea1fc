// Stand-in for Create's BeltHelper: where the segments of a belt are.
package com.simibubi.create.content.kinetics.belt;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

import org.jetbrains.annotations.Nullable;

public final class BeltHelper {
    private BeltHelper() {
    }

    /** The segment offset steps from the controller along the facing (and up or down a slope). */
    public static BlockPos getPositionForOffset(BeltBlockEntity controller, int offset) {
        BlockState state = controller.getBlockState();
        Direction facing = state.getValue(BlockStateProperties.HORIZONTAL_FACING);
        BeltSlope slope = state.getValue(BeltBlock.SLOPE);
        int rise = slope == BeltSlope.UPWARD ? offset : slope == BeltSlope.DOWNWARD ? -offset : 0;
        return controller.getBlockPos().relative(facing, offset).above(rise);
    }

    @Nullable
    public static BeltBlockEntity getSegmentBE(Level level, BlockPos pos) {
        return level.isLoaded(pos) && level.getBlockEntity(pos) instanceof BeltBlockEntity belt ? belt : null;
    }
}
