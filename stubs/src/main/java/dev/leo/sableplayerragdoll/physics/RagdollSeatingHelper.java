// Stand-in for the ragdoll mod's seating helper: a player lies in a ragdoll on a seat entity over
// its torso, and is taken off it.
package dev.leo.sableplayerragdoll.physics;

import java.util.UUID;

import dev.leo.sableplayerragdoll.entity.RagdollSeatEntity;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;

public final class RagdollSeatingHelper {
    private RagdollSeatingHelper() {
    }

    public static void unseatOnLogout(ServerPlayer player) {
        if (player.getVehicle() instanceof RagdollSeatEntity seat) {
            player.stopRiding();
            seat.discard();
        }
        RagdollBlockOwnership.OWNER_BY_PLAYER.remove(player.getUUID());
    }

    /** Seats the player on a new seat at the torso's ship, when the ship holds a ragdoll torso. */
    public static void trySeatEntity(ServerLevel level, ServerPlayer player, ServerSubLevel torso) {
        for (BlockEntity part : RagdollBlockOwnership.blocks(torso)) {
            UUID owner = ((RagdollOwnedBlock) part).ragdollIdentity().owner();
            if (owner != null && RagdollBlockOwnership.findLimb(level, owner) == part) {
                RagdollSeatEntity seat = new RagdollSeatEntity(RagdollSeatEntity.TYPE, level);
                seat.moveTo(torso.logicalPose().position().x(), torso.logicalPose().position().y(), torso.logicalPose().position().z());
                seat.getPersistentData().putUUID("sable_player_ragdoll_session", owner);
                level.addFreshEntity(seat);
                player.startRiding(seat, true);
                RagdollBlockOwnership.OWNER_BY_PLAYER.put(player.getUUID(), owner);
                return;
            }
        }
    }
}
