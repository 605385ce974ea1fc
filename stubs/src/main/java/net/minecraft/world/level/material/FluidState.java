// Stand-in for Minecraft's FluidState: a fluid at a position, with the block state it stands in.
package net.minecraft.world.level.material;

import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public final class FluidState {
    public static final FluidState EMPTY = new FluidState(null);

    @Nullable
    private final BlockState legacyBlock;

    public FluidState(@Nullable BlockState legacyBlock) {
        this.legacyBlock = legacyBlock;
    }

    public boolean isEmpty() {
        return legacyBlock == null;
    }

    /** The block state that holds this fluid. */
    public BlockState createLegacyBlock() {
        return legacyBlock;
    }
}
