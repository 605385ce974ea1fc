// Stand-in for Offroad's BoreheadBearingBlock: a bearing facing the way it bores.
package dev.ryanhcode.offroad.content.blocks.borehead_bearing;

import com.simibubi.create.content.kinetics.base.DirectionalKineticBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class BoreheadBearingBlock extends DirectionalKineticBlock {
    public static final BoreheadBearingBlock BLOCK = new BoreheadBearingBlock(Properties.of());

    static {
        BLOCK.named("offroad:borehead_bearing");
    }

    public BoreheadBearingBlock(Properties properties) {
        super(properties);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new BoreheadBearingBlockEntity(pos, state);
    }
}
