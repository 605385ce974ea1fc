// Stand-in for Vista's ServerCameraChunkManager: the loaded TVs by dimension, and for each player
// the viewfinders shown on TVs near them, kept in the player's extra view data when refreshed.
package net.mehvahdjukaar.vista.common.chunk_tracking;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.mehvahdjukaar.vista.VistaMod;
import net.mehvahdjukaar.vista.common.broadcast.BroadcastManager;
import net.mehvahdjukaar.vista.common.tv.TVBlockEntity;
import net.minecraft.core.GlobalPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public final class ServerCameraChunkManager {
    /** How far, in chunks, a player sees the TVs around them. */
    private static final int TV_VIEW_RADIUS = 8;

    private static final Map<ResourceKey<Level>, Set<TVBlockEntity>> loadedTvsByDimension = new HashMap<>();

    private ServerCameraChunkManager() {
    }

    public static void onTvLoaded(TVBlockEntity tv) {
        loadedTvsByDimension.computeIfAbsent(tv.getLevel().dimension(), d -> new HashSet<>()).add(tv);
    }

    public static void onTvUnloaded(TVBlockEntity tv) {
        Set<TVBlockEntity> tvs = loadedTvsByDimension.get(tv.getLevel().dimension());
        if (tvs != null) {
            tvs.remove(tv);
        }
    }

    @Nullable
    private static GlobalPos findViewFinderShownBy(TVBlockEntity tv, BroadcastManager broadcasts, MinecraftServer server) {
        UUID feed = tv.getFeedId();
        return feed == null ? null : broadcasts.getViewFinderPos(feed);
    }

    /** The viewfinders shown on loaded TVs within TV_VIEW_RADIUS chunks of the player, in its level. */
    private static Set<GlobalPos> findViewFindersWatchedBy(ServerPlayer watcher) {
        ServerLevel level = watcher.serverLevel();
        ChunkPos center = new ChunkPos(watcher.blockPosition());
        BroadcastManager broadcasts = BroadcastManager.getInstance(level);
        Set<GlobalPos> found = new HashSet<>();
        for (TVBlockEntity tv : loadedTvsByDimension.getOrDefault(level.dimension(), Set.of())) {
            ChunkPos chunk = new ChunkPos(tv.getBlockPos());
            GlobalPos viewFinder = findViewFinderShownBy(tv, broadcasts, watcher.server);
            if (chunk.getChessboardDistance(center.x, center.z) <= TV_VIEW_RADIUS && viewFinder != null) {
                found.add(viewFinder);
            }
        }
        return found;
    }

    public static void refreshWatchedViewFinders(ServerPlayer watcher, int zoneRadius, boolean sendsChunks, boolean forceLoadsChunks) {
        ((ServerExtraChunkViewData) VistaMod.EXTRA_VIEW_AREAS.getOrCreate(watcher))
            .setWatchedViewFinders(findViewFindersWatchedBy(watcher));
    }

    public static void onPlayerLeave(ServerPlayer player) {
        VistaMod.EXTRA_VIEW_AREAS.remove(player);
    }
}
