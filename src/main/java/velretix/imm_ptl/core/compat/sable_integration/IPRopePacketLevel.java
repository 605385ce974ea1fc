/*
 * Lets a rope packet handler run as though the local player were in the client's current level by
 * swapping the player's level through the IEEntity hook and swapping it back afterwards. Levels
 * are compared by identity, and when no swap is needed the handler runs directly with no extra
 * work.
 */
package velretix.imm_ptl.core.compat.sable_integration;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.level.Level;

import velretix.imm_ptl.core.ducks.IEEntity;

/**
 * Runs a rope packet handler with the local player temporarily placed in the client's current level,
 * restoring the player's own level afterwards.
 *
 * <p>If the player is already in that level, or there is no player or level, the handler simply runs.
 */
public final class IPRopePacketLevel {
    private IPRopePacketLevel() {
    }

    public static void run(Runnable handler) {
        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer player = minecraft.player;
        ClientLevel packetLevel = minecraft.level;
        if (player == null || packetLevel == null || player.level() == packetLevel) {
            handler.run();
            return;
        }
        // The player's own level is captured before the swap so the finally block can put it back
        // even when the handler throws.
        Level playerLevel = player.level();
        ((IEEntity) player).ip_setWorld(packetLevel);
        try {
            handler.run();
        } finally {
            ((IEEntity) player).ip_setWorld(playerLevel);
        }
    }
}
