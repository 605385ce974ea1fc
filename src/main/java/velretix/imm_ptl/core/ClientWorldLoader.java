/*
 * The client's worlds: the one the player is in, and one more ClientLevel for each other
 * dimension seen through portals, kept until the client leaves the world.
 */
package velretix.imm_ptl.core;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public final class ClientWorldLoader {
    private static final Map<ResourceKey<Level>, ClientLevel> CLIENT_WORLD_MAP = new HashMap<>();

    private ClientWorldLoader() {
    }

    /**
     * The loaded client world of the dimension, or null.
     */
    @Nullable
    public static ClientLevel getOptionalWorld(ResourceKey<Level> dimension) {
        ClientLevel current = Minecraft.getInstance().level;
        if (current != null && current.dimension() == dimension) {
            return current;
        }
        return CLIENT_WORLD_MAP.get(dimension);
    }

    /**
     * The client world of the dimension, made when first asked for; null while the client is in
     * no world.
     */
    @Nullable
    public static ClientLevel getWorld(ResourceKey<Level> dimension) {
        if (Minecraft.getInstance().level == null) {
            return null;
        }
        ClientLevel known = getOptionalWorld(dimension);
        return known != null ? known : CLIENT_WORLD_MAP.computeIfAbsent(dimension, ClientLevel::new);
    }
}
