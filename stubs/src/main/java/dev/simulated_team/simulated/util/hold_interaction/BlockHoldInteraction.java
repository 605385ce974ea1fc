// Stand-in for Simulated's BlockHoldInteraction: a client interaction that holds a block, known by
// its position, from the start of the hold until it stops.
package dev.simulated_team.simulated.util.hold_interaction;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public abstract class BlockHoldInteraction {
    /** The held block; null while nothing is held. */
    @Nullable
    protected BlockPos interactionPos;

    @Nullable
    public BlockPos getInteractionPos() {
        return interactionPos;
    }

    public void startHold(Level level, Player player, BlockPos pos) {
        interactionPos = pos;
    }
}
