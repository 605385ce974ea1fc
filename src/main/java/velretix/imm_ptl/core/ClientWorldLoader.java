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
    /** The player's own world while withSwitchedWorld has put another in its place. */
    @Nullable
    private static ClientLevel switchedFrom;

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
        if (switchedFrom != null && switchedFrom.dimension() == dimension) {
            return switchedFrom;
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

    /**
     * Runs the task with the world as the client's current one, then puts the player's own back.
     */
    public static void withSwitchedWorld(ClientLevel world, Runnable task) {
        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel original = minecraft.level;
        ClientLevel outerSwitchedFrom = switchedFrom;
        if (switchedFrom == null && world != original) {
            switchedFrom = original;
        }
        minecraft.level = world;
        try {
            task.run();
        } finally {
            minecraft.level = original;
            switchedFrom = outerSwitchedFrom;
        }
    }
}
