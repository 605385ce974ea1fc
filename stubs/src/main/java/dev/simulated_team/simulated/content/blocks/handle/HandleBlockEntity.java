// Stand-in for Simulated's HandleBlockEntity: a handle block held by players, known by id; its
// check lets go of each holder who is no longer found in the handle's level.
package dev.simulated_team.simulated.content.blocks.handle;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class HandleBlockEntity extends BlockEntity {
    public static final BlockEntityType<HandleBlockEntity> TYPE = new BlockEntityType<>("simulated:handle");

    private final Set<UUID> players = new LinkedHashSet<>();

    public HandleBlockEntity(BlockPos pos, BlockState state) {
        super(TYPE, pos, state);
    }

    /** The ids of the players holding the handle; a player grabbing it is added here. */
    public Set<UUID> getPlayers() {
        return players;
    }

    public void checkPlayers() {
        if (getLevel() == null) {
            return;
        }
        for (Iterator<UUID> it = players.iterator(); it.hasNext();) {
            if (getLevel().getPlayerByUUID(it.next()) == null) {
                it.remove();
            }
        }
    }
}
