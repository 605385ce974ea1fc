/*
 * Which players watch which chunks, per dimension: each server tick every player's loaders (its
 * base ones and the extra ones held for it) are laid out, chunks newly in them are sent to the
 * player (as from the chunk's dimension, PacketRedirection), and chunks out of them are forgotten.
 */
package velretix.imm_ptl.core.chunk_loading;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.jetbrains.annotations.Nullable;

import velretix.imm_ptl.core.mixin.common.chunk_sync.IEPlayerChunkSender;
import velretix.imm_ptl.core.network.PacketRedirection;

/**
 * Keeps, per dimension and chunk, which players watch that chunk and whether it has been sent to
 * them. Each server tick, update builds every player's loaders from the extra ones held for it
 * plus ChunkVisibility's base ones, and calls watch on each chunk of their squares. It then drops
 * the player from chunks outside those squares and prunes records of players who have left. The
 * query methods read the same map, so they reflect the last update, not loaders added since.
 */
public final class ImmPtlChunkTracking {
    /**
     * Keyed by dimension, then by the ChunkPos.asLong chunk key, then by player; a dimension's
     * inner map stays once made, even when emptied.
     */
    private static final Map<ResourceKey<Level>, Long2ObjectOpenHashMap<Object2ObjectOpenHashMap<ServerPlayer, PlayerWatchRecord>>> WATCHES =
        new HashMap<>();
    /**
     * Loaders held for a player beside its base ones; update drops the entries of players no
     * longer on the server.
     */
    private static final Map<ServerPlayer, List<ChunkLoader>> ADDITIONAL_LOADERS = new HashMap<>();

    /** One player watching one chunk. */
    public static final class PlayerWatchRecord {
        public final ServerPlayer player;
        /** True once the chunk was sent to the player. */
        public boolean isLoadedToPlayer;

        PlayerWatchRecord(ServerPlayer player) {
            this.player = player;
        }
    }

    private ImmPtlChunkTracking() {
    }

    public static void init() {
        NeoForge.EVENT_BUS.addListener(ServerTickEvent.Post.class, event -> update(event.getServer()));
    }

    public static boolean isPlayerWatchingChunk(ServerPlayer player, ResourceKey<Level> dimension, int x, int z) {
        Map<ServerPlayer, PlayerWatchRecord> records = getWatchRecordForChunk(dimension, x, z);
        return records != null && records.containsKey(player);
    }

    /**
     * Checks the (2 * radius + 1) squared chunks around x, z, so radius 1 looks at 9; radius 0
     * checks only that chunk and a negative radius returns false.
     */
    public static boolean isPlayerWatchingChunkWithinRadius(ServerPlayer player, ResourceKey<Level> dimension, int x, int z, int radius) {
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                if (isPlayerWatchingChunk(player, dimension, x + dx, z + dz)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static Stream<ServerPlayer> getPlayersViewingChunk(ResourceKey<Level> dimension, int x, int z) {
        Map<ServerPlayer, PlayerWatchRecord> records = getWatchRecordForChunk(dimension, x, z);
        // The keys are copied, so later changes to the record map do not affect the returned
        // stream.
        return records == null ? Stream.empty() : List.copyOf(records.keySet()).stream();
    }

    @Nullable
    public static Object2ObjectOpenHashMap<ServerPlayer, PlayerWatchRecord> getWatchRecordForChunk(ResourceKey<Level> dimension, int x, int z) {
        var chunks = WATCHES.get(dimension);
        return chunks == null ? null : chunks.get(ChunkPos.asLong(x, z));
    }

    public static void addPerPlayerAdditionalChunkLoader(ServerPlayer player, ChunkLoader loader) {
        ADDITIONAL_LOADERS.computeIfAbsent(player, p -> new ArrayList<>()).add(loader);
    }

    public static void removePerPlayerAdditionalChunkLoader(ServerPlayer player, ChunkLoader loader) {
        List<ChunkLoader> loaders = ADDITIONAL_LOADERS.get(player);
        if (loaders != null) {
            // A loader is a record, so it is removed by equal fields, one copy per call.
            loaders.remove(loader);
        }
    }

    /** Lays out every player's loaders: sends the chunks newly watched, forgets the rest. */
    public static void update(MinecraftServer server) {
        List<ServerPlayer> players = server.getPlayerList().getPlayers();
        // Loaders of players who have left are dropped before the others are laid out.
        ADDITIONAL_LOADERS.keySet().retainAll(players);
        Map<ResourceKey<Level>, Set<Long>> watched = new HashMap<>();
        for (ServerPlayer player : players) {
            // The map is reused for each player, so it is emptied first; afterwards it holds
            // exactly this player's chunks, which forgetUnwatched keeps.
            watched.clear();
            // Copied so that adding the base loaders leaves the stored list unchanged.
            List<ChunkLoader> loaders = new ArrayList<>(ADDITIONAL_LOADERS.getOrDefault(player, List.of()));
            ChunkVisibility.foreachBaseChunkLoaders(player, loaders::add);
            for (ChunkLoader loader : loaders) {
                ServerLevel level = server.getLevel(loader.dimension());
                if (level == null) {
                    // A loader for a dimension the server has no level for is skipped, so its
                    // chunks count as unwatched and are forgotten.
                    continue;
                }
                Set<Long> chunks = watched.computeIfAbsent(loader.dimension(), d -> new HashSet<>());
                // Squares overlap, as a player's view does with a portal's far side; chunks.add
                // lets watch run once per chunk per player per tick. A loader at 5, -3 with radius
                // 2 covers x 3 to 7 and z -5 to -1, 25 chunks.
                for (int x = loader.x() - loader.radius(); x <= loader.x() + loader.radius(); x++) {
                    for (int z = loader.z() - loader.radius(); z <= loader.z() + loader.radius(); z++) {
                        if (chunks.add(ChunkPos.asLong(x, z))) {
                            watch(level, player, x, z);
                        }
                    }
                }
            }
            forgetUnwatched(player, watched);
        }
        // Removes records of players who have left, then the chunks no player watches.
        WATCHES.values().forEach(chunks -> chunks.values().removeIf(records -> {
            records.keySet().retainAll(players);
            return records.isEmpty();
        }));
    }

    private static void watch(ServerLevel level, ServerPlayer player, int x, int z) {
        PlayerWatchRecord record = WATCHES.computeIfAbsent(level.dimension(), d -> new Long2ObjectOpenHashMap<>())
            .computeIfAbsent(ChunkPos.asLong(x, z), k -> new Object2ObjectOpenHashMap<>())
            .computeIfAbsent(player, PlayerWatchRecord::new);
        // Sends the chunk only once per record; since leaving view removes the record, a chunk
        // that comes back into view is sent again.
        if (!record.isLoadedToPlayer) {
            // The forced redirect makes the client file the chunk under this level's dimension,
            // not the player's.
            PacketRedirection.withForceRedirect(level, () -> IEPlayerChunkSender.ip_sendChunk(player.connection, level, level.getChunk(x, z)));
            record.isLoadedToPlayer = true;
        }
    }

    private static void forgetUnwatched(ServerPlayer player, Map<ResourceKey<Level>, Set<Long>> watched) {
        WATCHES.forEach((dimension, chunks) -> {
            // A dimension with no loader this tick gets an empty set, so the player is dropped
            // from every chunk there.
            Set<Long> kept = watched.getOrDefault(dimension, Set.of());
            chunks.long2ObjectEntrySet().forEach(entry -> {
                if (!kept.contains(entry.getLongKey())) {
                    entry.getValue().remove(player);
                }
            });
        });
    }
}
