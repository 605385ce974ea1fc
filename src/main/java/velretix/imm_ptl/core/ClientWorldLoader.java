/*
 * The client's worlds: the one the player is in, and one more ClientLevel for each other
 * dimension seen through portals, each with its own renderer and render helper, kept until the
 * client leaves the world. Code can run as if the client were in another of these worlds
 * (withSwitchedWorld); the worlds the player is not in tick after each client tick, with their
 * ships (IPSablePortalSync).
 */
package velretix.imm_ptl.core;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import de.nick1st.imm_ptl.events.ClientCleanupEvent;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.jetbrains.annotations.Nullable;

import velretix.imm_ptl.core.compat.create_integration.IPBoreheadPortalsClient;
import velretix.imm_ptl.core.compat.sable_integration.IPSablePortalSync;
import velretix.imm_ptl.core.render.context_management.DimensionRenderHelper;

public final class ClientWorldLoader {
    private static final Map<ResourceKey<Level>, ClientLevel> CLIENT_WORLD_MAP = new LinkedHashMap<>();
    private static final Map<ResourceKey<Level>, LevelRenderer> WORLD_RENDERER_MAP = new LinkedHashMap<>();
    private static final Map<ResourceKey<Level>, DimensionRenderHelper> RENDER_HELPER_MAP = new LinkedHashMap<>();
    private static boolean isInitialized;
    private static boolean isWorldSwitched;
    /** The player's own world while withSwitchedWorld has put another in its place. */
    @Nullable
    private static ClientLevel switchedFrom;

    private ClientWorldLoader() {
    }

    /**
     * Takes the player's world when the client joins, ticks the other worlds after each client
     * tick, and cleans up when the client leaves.
     */
    public static void init() {
        NeoForge.EVENT_BUS.addListener(ClientPlayerNetworkEvent.LoggingIn.class, e -> onJoin());
        NeoForge.EVENT_BUS.addListener(ClientPlayerNetworkEvent.LoggingOut.class, e -> cleanUp());
        NeoForge.EVENT_BUS.addListener(IPGlobal.PostClientTickEvent.class, e -> tickRemoteWorlds());
    }

    private static void onJoin() {
        ClientLevel level = Minecraft.getInstance().level;
        if (level != null) {
            putWorld(level);
            isInitialized = true;
        }
    }

    /**
     * Holds the world the client is in as its dimension's world, with the client's renderer.
     */
    public static void putWorld(ClientLevel level) {
        Minecraft minecraft = Minecraft.getInstance();
        minecraft.levelRenderer.setLevel(level);
        CLIENT_WORLD_MAP.put(level.dimension(), level);
        WORLD_RENDERER_MAP.put(level.dimension(), minecraft.levelRenderer);
        RENDER_HELPER_MAP.remove(level.dimension());
    }

    /**
     * Posts ClientCleanupEvent, then forgets every world with its renderer.
     */
    public static void cleanUp() {
        NeoForge.EVENT_BUS.post(new ClientCleanupEvent());
        WORLD_RENDERER_MAP.values().forEach(renderer -> renderer.setLevel(null));
        CLIENT_WORLD_MAP.clear();
        WORLD_RENDERER_MAP.clear();
        RENDER_HELPER_MAP.clear();
        isInitialized = false;
    }

    private static void tickRemoteWorlds() {
        ClientLevel current = Minecraft.getInstance().level;
        for (ClientLevel world : List.copyOf(CLIENT_WORLD_MAP.values())) {
            if (world != current) {
                withSwitchedWorld(world, world::tickEntities);
                IPBoreheadPortalsClient.tickRemoteWorld(world);
            }
        }
        if (ModList.get().isLoaded("sable")) {
            IPSablePortalSync.tickPortalSideWorlds();
        }
    }

    /**
     * True while the client is in a world, from joining it until cleanup.
     */
    public static boolean getIsInitialized() {
        return isInitialized;
    }

    /**
     * Every client world loaded now, the player's included.
     */
    public static Collection<ClientLevel> getClientWorlds() {
        return Collections.unmodifiableCollection(CLIENT_WORLD_MAP.values());
    }

    /**
     * The loaded client world of the dimension, or null.
     */
    @Nullable
    public static ClientLevel getOptionalWorld(ResourceKey<Level> dimension) {
        ClientLevel known = CLIENT_WORLD_MAP.get(dimension);
        if (known != null) {
            return known;
        }
        ClientLevel current = Minecraft.getInstance().level;
        if (current != null && current.dimension() == dimension) {
            return current;
        }
        return switchedFrom != null && switchedFrom.dimension() == dimension ? switchedFrom : null;
    }

    /**
     * The client world of the dimension, made with its renderer when first asked for; null while
     * the client is in no world.
     */
    @Nullable
    public static ClientLevel getWorld(ResourceKey<Level> dimension) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null) {
            return null;
        }
        ClientLevel known = getOptionalWorld(dimension);
        if (known != null) {
            return known;
        }
        ClientLevel world = new ClientLevel(dimension);
        LevelRenderer renderer = new LevelRenderer(minecraft);
        renderer.setLevel(world);
        CLIENT_WORLD_MAP.put(dimension, world);
        WORLD_RENDERER_MAP.put(dimension, renderer);
        return world;
    }

    /**
     * The renderer of the dimension's client world, or null when that world is not loaded.
     */
    @Nullable
    public static LevelRenderer getWorldRenderer(ResourceKey<Level> dimension) {
        return WORLD_RENDERER_MAP.get(dimension);
    }

    /**
     * The render helper of the dimension's client world, or null when that world is not loaded.
     */
    @Nullable
    public static DimensionRenderHelper getDimensionRenderHelper(ResourceKey<Level> dimension) {
        ClientLevel world = CLIENT_WORLD_MAP.get(dimension);
        return world == null ? null : RENDER_HELPER_MAP.computeIfAbsent(dimension, d -> new DimensionRenderHelper(world));
    }

    /**
     * Runs the task with the client's level and level renderer set to the world, then puts them
     * back, even when the task throws. The player stays in its own world, which is how code tells
     * the player's world from a switched one.
     */
    public static void withSwitchedWorld(ClientLevel world, Runnable task) {
        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel oldWorld = minecraft.level;
        if (world == oldWorld) {
            task.run();
            return;
        }
        LevelRenderer oldRenderer = minecraft.levelRenderer;
        boolean wasSwitched = isWorldSwitched;
        ClientLevel outerSwitchedFrom = switchedFrom;
        if (switchedFrom == null) {
            switchedFrom = oldWorld;
        }
        LevelRenderer renderer = WORLD_RENDERER_MAP.get(world.dimension());
        minecraft.level = world;
        if (renderer != null) {
            minecraft.levelRenderer = renderer;
        }
        isWorldSwitched = true;
        try {
            task.run();
        } finally {
            minecraft.level = oldWorld;
            minecraft.levelRenderer = oldRenderer;
            isWorldSwitched = wasSwitched;
            switchedFrom = outerSwitchedFrom;
        }
    }

    /**
     * True while withSwitchedWorld runs a task in another world.
     */
    public static boolean getIsWorldSwitched() {
        return isWorldSwitched;
    }
}
