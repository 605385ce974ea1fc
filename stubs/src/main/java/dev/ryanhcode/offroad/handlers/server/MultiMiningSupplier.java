// Stand-in for Offroad's MultiMiningSupplier: what mines several blocks at once (a borehead
// bearing): where it is and how fast it mines.
package dev.ryanhcode.offroad.handlers.server;

import net.minecraft.core.BlockPos;

public interface MultiMiningSupplier {
    BlockPos getBlockPos();

    /** Crack stages a tick on a block of destroy time 1 or less. */
    float getMiningSpeed();

    boolean isRemoved();
}
