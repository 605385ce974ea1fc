/*
 * Static helpers for the running game.
 */
package velretix.q_misc_util;

import net.minecraft.server.MinecraftServer;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

public final class MiscHelper {
    private MiscHelper() {
    }

    /**
     * The running server; only asked for on server paths.
     */
    public static MinecraftServer getServer() {
        return ServerLifecycleHooks.getCurrentServer();
    }
}
