// Stand-in for Simulated's HandleBlockEntity: a handle block held by players, known by id; its
// check lets go of each holder who is no longer found in the handle's level; its constraint pulls
// the held ship to the holder's goal.
package dev.simulated_team.simulated.content.blocks.handle;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.companion.math.JOMLConversion;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Vector3d;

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

    /**
     * A player's hold on a ship's handle: each physics tick the ship is moved so that the handle
     * reaches the player's goal, the point at the hold's reach along their look. A player standing
     * on the held ship does not move it.
     */
    public static class HandleConstraint {
        private final UUID playerId;
        private final Vector3d handle;
        private final double reach;

        public HandleConstraint(UUID playerId, Vector3d handle, double reach) {
            this.playerId = playerId;
            this.handle = handle;
            this.reach = reach;
        }

        public void physicsTick(ServerSubLevel ship) {
            Level level = ship.getLevel();
            Player player = level.getPlayerByUUID(playerId);
            if (player == null || Sable.HELPER.getTrackingSubLevel(player) == ship) {
                return;
            }
            Vector3d goal = JOMLConversion.toJOML(player.getEyePosition().add(player.getLookAngle().scale(reach)));
            Vector3d held = ship.logicalPose().transformPosition(new Vector3d(handle));
            ship.logicalPose().position().add(goal.sub(held));
        }
    }
}
