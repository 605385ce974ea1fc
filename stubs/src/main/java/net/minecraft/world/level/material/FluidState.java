// Stand-in for Minecraft's FluidState: a fluid at a position, with the block state it stands in.
package net.minecraft.world.level.material;

import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public final class FluidState {
    public static final FluidState EMPTY = new FluidState(Fluids.EMPTY, null);

    private final Fluid type;
    @Nullable
    private final BlockState legacyBlock;

    public FluidState(Fluid type, @Nullable BlockState legacyBlock) {
        this.type = type;
        this.legacyBlock = legacyBlock;
    }

    public Fluid getType() {
        return type;
    }

    public boolean isEmpty() {
        return type == Fluids.EMPTY;
    }

    /** The block state that holds this fluid. */
    public BlockState createLegacyBlock() {
        return legacyBlock;
    }
}
