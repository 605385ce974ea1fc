/*
 * The client worlds by dimension. Only the look-up is here so far, and the worlds loaded to be
 * seen through portals are not written yet, so the player's own world is the only one found.
 */
package velretix.imm_ptl.core;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public final class ClientWorldLoader {
    private ClientWorldLoader() {
    }

    /**
     * The loaded client world of the dimension, or null when none is loaded.
     */
    @Nullable
    public static ClientLevel getOptionalWorld(ResourceKey<Level> dimension) {
        ClientLevel own = Minecraft.getInstance().level;
        return own != null && own.dimension() == dimension ? own : null;
    }
}
