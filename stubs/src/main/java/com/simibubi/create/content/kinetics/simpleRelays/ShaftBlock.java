// Stand-in for Create's ShaftBlock: the plain shaft. Only plain shafts exist here, so the shaft
// type picked for a place is the state given.
package com.simibubi.create.content.kinetics.simpleRelays;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class ShaftBlock extends AbstractSimpleShaftBlock {
    public ShaftBlock(Properties properties) {
        super(properties);
    }

    public static BlockState pickCorrectShaftType(BlockState state, Level level, BlockPos pos) {
        return state;
    }
}
