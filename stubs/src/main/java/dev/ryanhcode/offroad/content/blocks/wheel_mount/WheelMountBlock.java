// Stand-in for Offroad's WheelMountBlock: a wheel's suspension mount, facing the way its axle points.
package dev.ryanhcode.offroad.content.blocks.wheel_mount;

import com.simibubi.create.content.kinetics.base.DirectionalKineticBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class WheelMountBlock extends DirectionalKineticBlock {
    public static final WheelMountBlock BLOCK = new WheelMountBlock(Properties.of());

    static {
        BLOCK.named("offroad:wheel_mount");
    }

    public WheelMountBlock(Properties properties) {
        super(properties);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new WheelMountBlockEntity(pos, state);
    }
}
