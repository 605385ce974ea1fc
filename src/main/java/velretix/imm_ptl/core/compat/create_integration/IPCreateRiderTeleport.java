/*
 * Moves a rider of a Create contraption (a train carriage, an elevator car) to another level the
 * portal core's way: the same player object, seamlessly, with no respawn screen. The rider first
 * gets off the contraption it leaves; callers turn it beforehand and seat it afterwards.
 */
package velretix.imm_ptl.core.compat.create_integration;

import com.simibubi.create.content.contraptions.AbstractContraptionEntity;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

import velretix.imm_ptl.core.teleportation.ServerTeleportationManager;

public final class IPCreateRiderTeleport {
    private IPCreateRiderTeleport() {
    }

    /** False when the player could not be moved there; callers then fall back to the game's own teleport. */
    public static boolean teleport(ServerPlayer player, @Nullable AbstractContraptionEntity vehicle, ServerLevel level,
                                   double x, double y, double z) {
        if (level.getServer() == null) {
            return false;
        }
        if (vehicle != null && player.getVehicle() == vehicle) {
            player.stopRiding();
        }
        ServerTeleportationManager.of(level.getServer()).forceTeleportPlayer(player, level.dimension(), new Vec3(x, y, z));
        return player.level() == level;
    }
}
