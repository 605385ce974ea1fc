/*
 * The chunks a player sees: its own view, and around the far side of each visible portal within
 * it, a square as wide as the indirect loading cap allows; then around the far side of the
 * portals near those far sides, as many layers deep as the max portal layer.
 */
package velretix.imm_ptl.core.chunk_loading;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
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
        Predicate<Portal> visible = p -> p.isVisible() && p.getDestDim() != null;
        List<Portal> layer = IPMcHelper.getNearbyPortalList(player.level(), player.position(), distance * 16.0, visible);
        Set<Portal> seen = new HashSet<>(layer);
        for (int depth = 1; !layer.isEmpty(); depth++) {
            List<Portal> next = new ArrayList<>();
            for (Portal portal : layer) {
                ChunkPos far = new ChunkPos(BlockPos.containing(portal.getDestPos()));
                action.accept(new ChunkLoader(portal.getDestDim(), far.x, far.z, indirect));
                ServerLevel beyond = player.server.getLevel(portal.getDestDim());
                if (beyond != null && depth < IPConfig.getConfig().maxPortalLayer) {
                    IPMcHelper.getNearbyPortalList(beyond, portal.getDestPos(), indirect * 16.0, visible).stream()
                        .filter(seen::add).forEach(next::add);
                }
            }
            layer = next;
        }
    }
}
