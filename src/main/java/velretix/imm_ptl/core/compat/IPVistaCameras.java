/*
 * Finds, for one server player, the Vista viewfinders whose images appear on TVs the player can
 * see, and turns them into extra per-player chunk loaders. findWatchedViewfinders starts from
 * loaded TVs in chunks the player watches, then follows chains, since TVs near a found viewfinder
 * may show another one. updateLoaders keeps a loader only for viewfinders whose chunk is
 * force-loaded or viewed by another player, registering and unregistering loaders through
 * ImmPtlChunkTracking. removeLoaders drops all of a player's loaders. LOADERS holds each player's
 * loaders keyed by viewfinder position, so later updates can compare and remove them.
 */
package velretix.imm_ptl.core.compat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.BiPredicate;

import net.mehvahdjukaar.vista.common.broadcast.BroadcastManager;
import net.mehvahdjukaar.vista.common.tv.TVBlockEntity;
import net.mehvahdjukaar.vista.integration.sable.SableCompat;
import net.minecraft.core.GlobalPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

import velretix.imm_ptl.core.chunk_loading.ChunkLoader;
import velretix.imm_ptl.core.chunk_loading.ChunkVisibility;
import velretix.imm_ptl.core.chunk_loading.ImmPtlChunkTracking;
import velretix.imm_ptl.core.compat.mixin_render_tweaks.IEVistaServerCameraChunkManager;

/**
 * Keeps the chunks of Vista viewfinders shown on TVs that a player watches loaded for that player.
 */
public final class IPVistaCameras {

    /**
     * Depth 1 is the watched-chunk pass, so with 2 only one chained pass follows it.
     */
    private static final int MAX_TV_CHAIN_DEPTH = 2;
    /**
     * Chessboard radius in chunks around a viewfinder, giving a 9 by 9 chunk square.
     */
    private static final int CHAINED_TV_SCAN_RADIUS = 4;

    private IPVistaCameras() {
    }

    /**
     * Weak keys let the entry of a player object no longer referenced elsewhere vanish;
     * removeLoaders is what unregisters the loaders from chunk tracking.
     */
    private static final Map<ServerPlayer, Map<GlobalPos, ChunkLoader>> LOADERS = new WeakHashMap<>();

    public static Set<GlobalPos> findWatchedViewfinders(ServerPlayer player) {
        MinecraftServer server = player.server;
        Map<ResourceKey<Level>, Set<TVBlockEntity>> loadedTvs = IEVistaServerCameraChunkManager.ip_getLoadedTvs();

        List<ChunkLoader> baseLoaders = new ArrayList<>();
        // The player's base loaders; a viewfinder already inside one needs no extra loader, as
        // isCovered checks.
        ChunkVisibility.foreachBaseChunkLoaders(player, baseLoaders::add);

        Set<GlobalPos> found = new HashSet<>();
        // Shared across all depths, so a TV that once passed the area test is never inspected
        // again, even if it lies near several viewfinders.
        Set<TVBlockEntity> visited = new HashSet<>();
        List<GlobalPos> frontier = new ArrayList<>();

        // Depth 1: TVs in chunks the player watches.
        for (Map.Entry<ResourceKey<Level>, Set<TVBlockEntity>> entry : loadedTvs.entrySet()) {
            ResourceKey<Level> dimension = entry.getKey();
            ServerLevel level = server.getLevel(dimension);
            if (level == null) {
                continue;
            }
            collect(level, entry.getValue(),
                (x, z) -> ImmPtlChunkTracking.isPlayerWatchingChunk(player, dimension, x, z),
                baseLoaders, found, visited, frontier);
        }

        // Deeper: TVs near a viewfinder found one step before
        for (int depth = 1; depth < MAX_TV_CHAIN_DEPTH && !frontier.isEmpty(); depth++) {
            // Example: with a depth limit of 2 this body runs once, for depth 1, scanning around
            // the viewfinders found in watched chunks. Viewfinders it finds go into next but are
            // not scanned further.
            List<GlobalPos> next = new ArrayList<>();
            for (GlobalPos viewfinder : frontier) {
                ServerLevel level = server.getLevel(viewfinder.dimension());
                Set<TVBlockEntity> tvs = loadedTvs.get(viewfinder.dimension());
                // Skips viewfinders in an unloaded dimension or in a dimension with no loaded TVs.
                if (level == null || tvs == null) {
                    continue;
                }
                ChunkPos center = new ChunkPos(viewfinder.pos());
                collect(level, tvs, (x, z) -> center.getChessboardDistance(x, z) <= CHAINED_TV_SCAN_RADIUS,
                    baseLoaders, found, visited, next);
            }
            frontier = next;
        }
        return found;
    }

    /**
     * Checks each live, unvisited TV whose chunk passes isChunkInArea and looks up the viewfinder
     * it shows. That viewfinder is added to found and newlyFound unless base loaders already cover
     * it or it was found before.
     */
    private static void collect(
        ServerLevel level, Set<TVBlockEntity> tvs,
        BiPredicate<Integer, Integer> isChunkInArea,
        List<ChunkLoader> baseLoaders, Set<GlobalPos> found, Set<TVBlockEntity> visited,
        List<GlobalPos> newlyFound
    ) {
        BroadcastManager broadcasts = BroadcastManager.getInstance(level);
        // Iterates a snapshot of the TV set rather than the set itself.
        for (TVBlockEntity tv : List.copyOf(tvs)) {
            if (tv.isRemoved() || visited.contains(tv)) {
                continue;
            }
            // A TV on a Sable sub-level counts at the chunk it is projected to
            ChunkPos tvChunk = SableCompat.projectChunkOutOfSubLevel(level, tv.getBlockPos());
            // A TV with no projected chunk, or outside the area, is skipped without being marked
            // visited, so a later pass with another area may still take it.
            if (tvChunk == null || !isChunkInArea.test(tvChunk.x, tvChunk.z)) {
                continue;
            }
            visited.add(tv);
            GlobalPos viewfinder = IEVistaServerCameraChunkManager
                .ip_findViewFinderShownBy(tv, broadcasts, level.getServer());
            // Covered viewfinders never enter found, so they never get a loader; found.add
            // returning false filters out duplicates.
            if (viewfinder == null || isCovered(baseLoaders, viewfinder) || !found.add(viewfinder)) {
                continue;
            }
            newlyFound.add(viewfinder);
        }
    }

    /**
     * True when some loader in the same dimension has the chunk within its square radius. For
     * example, a loader at chunk (0,0) with radius 3 covers chunk (3,-2) but not (4,0).
     */
    private static boolean isCovered(List<ChunkLoader> loaders, GlobalPos pos) {
        ChunkPos chunk = new ChunkPos(pos.pos());
        for (ChunkLoader loader : loaders) {
            if (loader.dimension() == pos.dimension()
                && Math.max(Math.abs(loader.x() - chunk.x), Math.abs(loader.z() - chunk.z)) <= loader.radius()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Make the given viewfinder chunks that are loaded by others this player's chunk loaders, and drop the ones
     * no longer wanted.
     */
    public static void updateLoaders(ServerPlayer player, Set<GlobalPos> viewfinders, int radius) {
        // Created on demand and removed at the end if left empty, so LOADERS only keeps players
        // that hold loaders.
        Map<GlobalPos, ChunkLoader> mine = LOADERS.computeIfAbsent(
            player, p -> new HashMap<>()
        );
        Set<GlobalPos> wanted = new HashSet<>();
        // A radius of zero or less, or a removed player, leaves wanted empty, so every loader is
        // removed below.
        if (radius > 0 && !player.isRemoved()) {
            for (GlobalPos viewfinder : viewfinders) {
                if (isLoadedByOthers(player, viewfinder)) {
                    wanted.add(viewfinder);
                }
            }
        }

        // A loader survives only if its viewfinder is still wanted and its radius is unchanged. A
        // radius change removes it here, and the loop below re-adds it with the new radius.
        mine.entrySet().removeIf(entry -> {
            ChunkLoader loader = entry.getValue();
            if (wanted.contains(entry.getKey()) && loader.radius() == radius) {
                return false;
            }
            ImmPtlChunkTracking.removePerPlayerAdditionalChunkLoader(player, loader);
            return true;
        });

        for (GlobalPos viewfinder : wanted) {
            if (!mine.containsKey(viewfinder)) {
                ChunkPos chunk = new ChunkPos(viewfinder.pos());
                ChunkLoader loader = new ChunkLoader(viewfinder.dimension(), chunk.x, chunk.z, radius);
                mine.put(viewfinder, loader);
                ImmPtlChunkTracking.addPerPlayerAdditionalChunkLoader(player, loader);
            }
        }
        if (mine.isEmpty()) {
            LOADERS.remove(player);
        }
    }

    public static void removeLoaders(ServerPlayer player) {
        // Does nothing when the player has no loaders.
        Map<GlobalPos, ChunkLoader> mine = LOADERS.remove(player);
        if (mine != null) {
            for (ChunkLoader loader : mine.values()) {
                ImmPtlChunkTracking.removePerPlayerAdditionalChunkLoader(player, loader);
            }
        }
    }

    private static boolean isLoadedByOthers(ServerPlayer player, GlobalPos viewfinder) {
        ServerLevel level = player.server.getLevel(viewfinder.dimension());
        if (level == null) {
            return false;
        }
        ChunkPos chunk = new ChunkPos(viewfinder.pos());

        // Force-loaded chunks are looked up by their packed ChunkPos.toLong key.
        if (level.getForcedChunks().contains(chunk.toLong())) {
            return true;
        }
        // Another player views the chunk, and not only through their own Vista loaders.
        return ImmPtlChunkTracking.getPlayersViewingChunk(viewfinder.dimension(), chunk.x, chunk.z)
            .anyMatch(other -> other != player && !isCovered(loadersOf(other), viewfinder));
    }

    private static List<ChunkLoader> loadersOf(ServerPlayer player) {
        Map<GlobalPos, ChunkLoader> loaders = LOADERS.get(player);
        // Copies the values, so the caller gets no live view of the map.
        return loaders == null ? List.of() : List.copyOf(loaders.values());
    }
}
