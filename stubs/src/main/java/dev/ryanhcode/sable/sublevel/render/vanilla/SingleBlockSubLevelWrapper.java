// Stand-in for Sable's SingleBlockSubLevelWrapper: the one-block world a single-block ship is
// drawn from, set up with the client level it reads its light from.
package dev.ryanhcode.sable.sublevel.render.vanilla;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public class SingleBlockSubLevelWrapper {
    @Nullable
    private ClientLevel lightLevel;

    public void setup(ClientLevel level, double x, double y, double z, BlockPos pos, BlockState state) {
        this.lightLevel = level;
    }

    /** The level the block's light was last read from. */
    @Nullable
    public ClientLevel lightLevel() {
        return lightLevel;
    }
}
