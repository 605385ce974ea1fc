/*
 * Tells whether rendering or chunk building is for a world other than the local player's, and
 * turns Interactive Foliage off in a world the player leaves. The isOtherWorld overloads compare a
 * level with the player's level by identity. The build variant first gets the level from a vanilla
 * RenderChunkRegion or, when Sodium is loaded, a Sodium level slice, through accessor interfaces.
 * Whether each mod is present is read once, when the class initialises.
 */
package velretix.imm_ptl.core.compat;

import com.mojang.logging.LogUtils;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.Level;
import net.neoforged.fml.ModList;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

import velretix.imm_ptl.core.ClientWorldLoader;
import velretix.imm_ptl.core.compat.mixin.sodium.IESodiumLevelSlice;
import velretix.imm_ptl.core.compat.mixin_render_tweaks.IEInteractiveFoliageRenderer;
import velretix.imm_ptl.core.mixin.client.accessor.IERenderChunkRegion;

public class IPFoliageCompat {
    private static final Logger LOGGER = LogUtils.getLogger();

    private static final boolean FOLIAGE_LOADED = ModList.get().isLoaded("mc2_interactivefoliage");
    private static final boolean SODIUM_LOADED = ModList.get().isLoaded("sodium");
    /**
     * Limits the hand-over warning to the first failure; later failures are silent.
     */
    private static boolean loggedHandOverFailure = false;

    public static boolean isOtherWorld() {
        Minecraft client = Minecraft.getInstance();
        // With no player or no current level, the answer is false, so the case counts as the
        // player's own world.
        return client.player != null
            && client.level != null
            && client.level != client.player.level();
    }

    public static boolean isOtherWorld(@Nullable Level level) {
        LocalPlayer player = Minecraft.getInstance().player;
        return player != null
            && level != null
            && level != player.level();
    }

    public static boolean isOtherWorldBuild(BlockAndTintGetter level) {
        // Any other getter leaves this null, and isOtherWorld(null) then answers false.
        Level thisLevel = null;
        if (level instanceof IERenderChunkRegion renderChunkRegion) {
            thisLevel = renderChunkRegion.ip_getLevel();
        }
        else if (SODIUM_LOADED) {
            if (level instanceof IESodiumLevelSlice sodiumLevelSlice) {
                thisLevel = sodiumLevelSlice.ip_getLevel();
            }
        }
        return isOtherWorld(thisLevel);
    }

    /**
     * Switches Interactive Foliage off in the world the player left, with that world
     * temporarily set as the client's current world.
     */
    public static void onPlayerChangeDimensionClient(ResourceKey<Level> from) {
        if (!FOLIAGE_LOADED) {
            return;
        }

        ClientLevel fromWorld = ClientWorldLoader.getOptionalWorld(from);
        if (fromWorld == null) {
            // The world is not loaded on the client
            return;
        }

        try {
            // Deactivation runs while fromWorld is the client's current world, so it acts on the
            // foliage state of the world being left, not the new one.
            ClientWorldLoader.withSwitchedWorld(fromWorld, () -> {
                IEInteractiveFoliageRenderer.ip_deactivate(Minecraft.getInstance());
            });
            LOGGER.info("[IPFoliage] Interactive Foliage handed over from {} to the player's new world", from.location());
        }
        catch (RuntimeException | LinkageError e) {
            if (!loggedHandOverFailure) {
                loggedHandOverFailure = true;
                LOGGER.warn(
                    "[IPFoliage] could not switch Interactive Foliage off in {}; " +
                        "its foliage there may be missing in portal views until those chunks are rebuilt",
                    from.location(), e
                );
            }
        }
    }
}
