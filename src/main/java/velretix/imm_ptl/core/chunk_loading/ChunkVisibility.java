/*
 * The chunks a player sees: its own view, and around the far side of each visible portal within
 * it, a square as wide as the indirect loading cap allows.
 */
package velretix.imm_ptl.core.chunk_loading;

import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;

import velretix.imm_ptl.core.IPMcHelper;
import velretix.imm_ptl.core.McHelper;
import velretix.imm_ptl.core.platform_specific.IPConfig;
import velretix.imm_ptl.core.portal.Portal;

public final class ChunkVisibility {
    private ChunkVisibility() {
    }

    public static void foreachBaseChunkLoaders(ServerPlayer player, Consumer<ChunkLoader> action) {
        int distance = McHelper.getPlayerLoadDistance(player);
        ChunkPos own = new ChunkPos(player.blockPosition());
        action.accept(new ChunkLoader(player.level().dimension(), own.x, own.z, distance));
        int indirect = Math.min(distance, IPConfig.getConfig().indirectLoadingRadiusCap);
        for (Portal portal : IPMcHelper.getNearbyPortalList(player.level(), player.position(), distance * 16.0,
            p -> p.isVisible() && p.getDestDim() != null)) {
            ChunkPos far = new ChunkPos(BlockPos.containing(portal.getDestPos()));
            action.accept(new ChunkLoader(portal.getDestDim(), far.x, far.z, indirect));
        }
    }
}
