/*
 * A client time for animations that never runs backwards: after each client tick it takes the
 * game time of the player's world, unless that time is behind the last one taken (as when the
 * player changes to a world whose time lags).
 */
package velretix.imm_ptl.core.portal.animation;

import de.nick1st.imm_ptl.events.ClientCleanupEvent;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.neoforged.neoforge.common.NeoForge;

import velretix.imm_ptl.core.IPGlobal;

public final class StableClientTimer {
    private static long stableTickTime;

    private StableClientTimer() {
    }

    public static void init() {
        NeoForge.EVENT_BUS.addListener(IPGlobal.PostClientTickEvent.class, e -> update());
        NeoForge.EVENT_BUS.addListener(ClientCleanupEvent.class, e -> stableTickTime = 0);
    }

    private static void update() {
        ClientLevel level = Minecraft.getInstance().level;
        if (level != null) {
            stableTickTime = Math.max(stableTickTime, level.getGameTime());
        }
    }

    public static long getStableTickTime() {
        return stableTickTime;
    }
}
