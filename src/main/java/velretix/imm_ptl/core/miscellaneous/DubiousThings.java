/*
 * Client-side repairs of states that should not happen: after each client tick, when the world the
 * player is in is not the world ClientWorldLoader holds for its dimension, the loader is told of
 * the world the player is in, so that look-ups by dimension find that world.
 */
package velretix.imm_ptl.core.miscellaneous;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.neoforged.neoforge.common.NeoForge;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import velretix.imm_ptl.core.ClientWorldLoader;
import velretix.imm_ptl.core.IPGlobal;

public final class DubiousThings {
    private static final Logger LOGGER = LoggerFactory.getLogger(DubiousThings.class);

    private DubiousThings() {
    }

    public static void init() {
        NeoForge.EVENT_BUS.addListener(IPGlobal.PostClientTickEvent.class, e -> checkClientWorld());
    }

    private static void checkClientWorld() {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null || !ClientWorldLoader.getIsInitialized() || ClientWorldLoader.getIsWorldSwitched()) {
            return;
        }
        if (ClientWorldLoader.getOptionalWorld(level.dimension()) != level) {
            LOGGER.error("The client world of {} is not the one the loader holds; taking the player's", level.dimension().location());
            ClientWorldLoader.putWorld(level);
        }
    }
}
