// Stand-in for Minecraft's LiquidBlock: a block that holds a fluid (its source state).
package net.minecraft.world.level.block;

import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;

public class LiquidBlock extends Block {
    private final Fluid fluid;

    public LiquidBlock(Fluid fluid, Properties properties) {
        super(properties);
        this.fluid = fluid;
    }

    public FluidState getFluidState(net.minecraft.world.level.block.state.BlockState state) {
        return new FluidState(fluid, state);
    }
}
