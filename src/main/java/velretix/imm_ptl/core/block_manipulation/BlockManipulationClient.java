/*
 * The client side of acting on blocks through a portal: the block the crosshair hits behind a
 * portal and the dimension it is in.
 */
package velretix.imm_ptl.core.block_manipulation;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;

import org.jetbrains.annotations.Nullable;

import velretix.imm_ptl.core.ClientWorldLoader;

public final class BlockManipulationClient {
    @Nullable
    public static ResourceKey<Level> remotePointedDim;
    @Nullable
    public static HitResult remoteHitResult;

    private BlockManipulationClient() {
    }

    /**
     * The level the local player acts on through a portal, or null when the crosshair points at
     * nothing behind one.
     */
    @Nullable
    public static Level switchedLevelFor(Player player) {
        Minecraft client = Minecraft.getInstance();
        if (remotePointedDim == null || remoteHitResult == null || client.level == null
            || remotePointedDim == player.level().dimension()) {
            return null;
        }
        return ClientWorldLoader.getOptionalWorld(remotePointedDim);
    }
}
