// Stand-in for Let It Walk's PilotInput: the client's piloting of a walker. active is the core
// block piloted; each client tick drops it once the player is out of reach, and status reads the
// walker's state from the client level.
package dev.letitwalk.client;

import dev.letitwalk.content.WalkerCoreBlockEntity;
import dev.letitwalk.network.PilotStatusPayload;
import dev.ryanhcode.sable.Sable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public final class PilotInput {
    private static final double REACH = 8;
    @Nullable
    private static BlockPos active;

    private PilotInput() {
    }

    public static void onClientTick() {
        Minecraft minecraft = Minecraft.getInstance();
        if (active != null && minecraft.player != null && Sable.HELPER.distanceSquaredWithSubLevels(
            minecraft.level, minecraft.player.position(), Vec3.atCenterOf(active)) > REACH * REACH) {
            active = null;
        }
    }

    /** The piloted walker's status, or null when there is none. */
    @Nullable
    public static PilotStatusPayload status() {
        ClientLevel level = Minecraft.getInstance().level;
        if (active == null || level == null) {
            return null;
        }
        return level.getBlockEntity(active) instanceof WalkerCoreBlockEntity core ? new PilotStatusPayload(active, core.heading) : null;
    }
}
