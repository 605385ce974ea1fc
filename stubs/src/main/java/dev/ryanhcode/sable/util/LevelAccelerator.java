// Stand-in for Sable's LevelAccelerator: fast block reads of a level for scans; here it reads the
// level itself.
package dev.ryanhcode.sable.util;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class LevelAccelerator {
    private final Level level;

    public LevelAccelerator(Level level) {
        this.level = level;
    }

    public BlockState getBlockState(BlockPos pos) {
        return level.getBlockState(pos);
    }
}
