// Stand-in for Minecraft's LevelChunkSection: the 16 x 16 x 16 block states of one chunk section,
// by coordinates inside it; air where nothing was set.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class LevelChunkSection {
    private final BlockState[] states = new BlockState[16 * 16 * 16];
    private int nonAir;

    public BlockState getBlockState(int x, int y, int z) {
        BlockState state = states[index(x, y, z)];
        return state != null ? state : Blocks.AIR.defaultBlockState();
    }

    public BlockState setBlockState(int x, int y, int z, BlockState state) {
        BlockState old = getBlockState(x, y, z);
        states[index(x, y, z)] = state;
        nonAir += (state.isAir() ? 0 : 1) - (old.isAir() ? 0 : 1);
        return old;
    }

    public boolean maybeHas(java.util.function.Predicate<BlockState> predicate) {
        for (BlockState state : states) {
            // Unset positions are skipped, so air that was never set is missed, whereas
            // Minecraft's palette check would see it.
            if (state != null && predicate.test(state)) {
                return true;
            }
        }
        return false;
    }

    public boolean hasOnlyAir() {
        return nonAir == 0;
    }

    private static int index(int x, int y, int z) {
        return (y << 8) | (z << 4) | x;
    }
}
