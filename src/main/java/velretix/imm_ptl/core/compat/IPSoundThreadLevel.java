/*
 * Picks the level that sound-thread code should read: the local player's current ClientLevel when
 * there is a player, otherwise the level the caller passed in. Each caller label is logged at most
 * once, the first time the two levels differ.
 */
package velretix.imm_ptl.core.compat;

import com.mojang.logging.LogUtils;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;

import org.slf4j.Logger;

/**
 * Gives code that reads the level on the sound thread the player's level.
 */
public final class IPSoundThreadLevel {

    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Concurrent set of labels already logged; add returns true only the first time, so each label
     * logs once.
     */
    private static final Set<String> LOGGED = ConcurrentHashMap.newKeySet();

    private IPSoundThreadLevel() {
    }

    public static ClientLevel forSounds(Minecraft minecraft, ClientLevel current, String mod) {
        LocalPlayer player = minecraft.player;
        if (player != null && player.level() instanceof ClientLevel atPlayer) {
            if (current != atPlayer && LOGGED.add(mod)) {
                LOGGER.info("[IPR] {} read another dimension on the sound thread; giving it the player's level", mod);
            }
            return atPlayer;
        }
        return current;
    }
}
