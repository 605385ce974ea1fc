/*
 * The pulley code calls update with the pulley and its portal chain, which builds that shaft's
 * list of places, or calls forget when the pulley is gone; both write into the static SHAFTS map.
 * Every PLAYER_TICKS ticks onServerTick reads SHAFTS, works out which places each online player
 * wants, and diffs that against HELD, the loaders last added per player, through
 * ImmPtlChunkTracking. init must run once so the tick and stop listeners exist. Both maps are
 * cleared when the server stops, so nothing carries into the next server.
 */
package velretix.imm_ptl.core.compat.create_integration;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

import velretix.imm_ptl.core.McHelper;
import velretix.imm_ptl.core.chunk_loading.ChunkLoader;
import velretix.imm_ptl.core.chunk_loading.ImmPtlChunkTracking;
import velretix.imm_ptl.core.compat.sable_integration.IPSableCompatHelper;
import velretix.imm_ptl.core.portal.Portal;
import velretix.imm_ptl.core.portal.global_portals.GlobalPortalStorage;

/**
 * Keeps the places an elevator shaft touches loaded for the players near it.
 *
 * Each shaft is a list of places: the pulley's column and, for every portal leg of the chain, the
 * place on the far side. Every place is a chunk loader of a small radius. Once a second the places
 * of each shaft that some player is near are added to that player as per-player chunk loaders, and
 * the ones no longer wanted are removed. A shaft that is held but has not been updated for
 * {@link #ORPHAN_TICKS} ticks is dropped.
 */
public final class IPElevatorShaftLoading {
    private static final Logger LOGGER = LogUtils.getLogger();
    
    /** Smallest chunk radius of a place. */
    private static final int MIN_RADIUS = 2;
    /** Largest chunk radius of a place. */
    private static final int MAX_RADIUS = 8;
    
    /** The held sets are recomputed every this many ticks. */
    private static final int PLAYER_TICKS = 20;
    
    /** How long a held shaft may go without an update before it is dropped. */
    private static final int ORPHAN_TICKS = 600;
    
    /**
     * Equality is by dimension and pulley position; toString is used in the log lines.
     */
    private record Key(ResourceKey<Level> dim, BlockPos pulley) {
        @Override
        public String toString() {
            return pulley.toShortString() + " in " + dim.location();
        }
    }
    
    private static final class Shaft {
        /** What is held for a player who is near this shaft. */
        private List<ChunkLoader> places = List.of();
        /** The far place of each leg from the last update, by leg index; null where there was none. */
        private ChunkLoader[] legs = new ChunkLoader[0];
        /**
         * Server tick of the last update call; it restarts the orphan timer.
         */
        private long lastUpdate;
        /**
         * Tick at which players were first seen near this shaft; -1 while nobody is near.
         */
        private long heldSince = -1;
    }
    
    /**
     * The exact loaders added to a player, kept so the same objects can be removed later.
     */
    private record Held(ServerPlayer player, List<ChunkLoader> loaders) {
    }
    
    private static final Map<Key, Shaft> SHAFTS = new HashMap<>();
    /**
     * Keyed by player UUID; the entry is removed once a player holds nothing.
     */
    private static final Map<UUID, Held> HELD = new HashMap<>();
    
    private IPElevatorShaftLoading() {
    }
    
    public static void init() {
        NeoForge.EVENT_BUS.addListener(ServerTickEvent.Post.class,
            event -> onServerTick(event.getServer()));
        NeoForge.EVENT_BUS.addListener(ServerStoppedEvent.class, e -> {
            SHAFTS.clear();
            HELD.clear();
        });
    }
    
    static void update(ServerLevel level, BlockPos pulley, List<IPElevatorShaft> chain) {
        // immutable() keeps the key from changing if the caller reuses a mutable position.
        Key key = new Key(level.dimension(), pulley.immutable());
        Shaft shaft = SHAFTS.computeIfAbsent(key, k -> new Shaft());
        List<ChunkLoader> places = new ArrayList<>();
        ChunkLoader[] legs = new ChunkLoader[chain.size()];
        
        // The pulley's own column is index 0 of the list whenever it is not in plot space.
        ChunkLoader home = place(level, IPElevatorFrames.toWorld(level, Vec3.atCenterOf(pulley)));
        if (home != null) places.add(home);
        
        // The level each leg starts in: the leg's portal is looked up here, then this moves to the
        // leg's far dimension, and becomes null if that dimension does not exist on the server.
        ServerLevel at = level;
        for (int k = 0; k < chain.size(); k++) {
            IPElevatorShaft step = chain.get(k);
            
            ChunkLoader far = null;
            // For a portal entity the far place is around the portal's destination point, not the
            // pulley mapped through it.
            if (at != null && at.getEntity(step.portalId()) instanceof Portal portal) {
                ServerLevel dest = level.getServer().getLevel(portal.getDestDim());
                far = dest == null ? null : place(dest, portal.getDestPos());
            }
            else if (at != null && isGlobal(at, step.portalId())) {
                // A global portal is not an entity: the far place is computed by the step itself.
                ServerLevel dest = level.getServer().getLevel(step.farDim());
                far = dest == null ? null : place(
                    dest, step.toFar(Vec3.atCenterOf(pulley))
                );
            }
            // The portal was not found: keep the previous place of this leg if it is still in the
            // dimension the leg leads to.
            if (far == null && k < shaft.legs.length && shaft.legs[k] != null
                && shaft.legs[k].dimension() == step.farDim()) {
                // The previous place of this leg is read by the leg's own index.
                far = shaft.legs[k];
            }
            legs[k] = far;
            if (far != null) places.add(far);
            at = level.getServer().getLevel(step.farDim());
        }
        
        // Set on every call, even when the places are unchanged, so a shaft that keeps being
        // updated is never dropped.
        shaft.lastUpdate = level.getServer().getTickCount();
        shaft.legs = legs;
        // Logs and replaces the list only when the places differ; List.copyOf stores an
        // unmodifiable list.
        if (!places.equals(shaft.places)) {
            LOGGER.info(
                "[IPElevator] pulley {}: its shaft is held for the players near it at {}", key,
                describe(places)
            );
            shaft.places = List.copyOf(places);
        }
    }
    
    private static boolean isGlobal(ServerLevel level, UUID portalId) {
        // Linear scan over the level's global portals, matching by UUID.
        for (Portal portal : GlobalPortalStorage.getGlobalPortals(level)) {
            if (portal.getUUID().equals(portalId)) return true;
        }
        return false;
    }
    
    static void forget(ServerLevel level, BlockPos pulley) {
        // The key needs no immutable() here since it is never stored. Players keep this shaft's
        // loaders until the next tick pass, where the shaft no longer adds to what they want and
        // the diff removes them.
        if (SHAFTS.remove(new Key(level.dimension(), pulley)) != null) {
            LOGGER.info(
                "[IPElevator] pulley {} in {}: its shaft is no longer held",
                pulley.toShortString(), level.dimension().location()
            );
        }
    }
    
    /**
     * The chunk loader for the column under {@code world}, with a radius derived from the ship there
     * and clamped to {@link #MIN_RADIUS}..{@link #MAX_RADIUS}.
     */
    @Nullable
    private static ChunkLoader place(ServerLevel level, Vec3 world) {
        // Positions in plot space get no place.
        if (IPSableCompatHelper.isPlotSpacePosition(world.x, world.z)) return null;
        ChunkPos chunk = new ChunkPos(BlockPos.containing(world));
        // The ship radius plus one, clamped: a radius of 0 gives 1, raised to 2; 4 gives 5; 10
        // gives 11, lowered to 8.
        int radius = Math.min(MAX_RADIUS,
            Math.max(MIN_RADIUS, IPElevatorFrames.shipChunkRadius(level, chunk.x, chunk.z) + 1)
        );
        return new ChunkLoader(level.dimension(), chunk.x, chunk.z, radius);
    }
    
    /**
     * Whether the player's load distance reaches the square of any of the places in his dimension.
     */
    private static boolean near(ServerPlayer player, List<ChunkLoader> places) {
        ResourceKey<Level> dim = player.level().dimension();
        ChunkPos at = player.chunkPosition();
        int view = McHelper.getPlayerLoadDistance(player);
        for (ChunkLoader place : places) {
            // Places in other dimensions never count.
            if (place.dimension() != dim) continue;
            // Square (Chebyshev) distance in chunks: player at chunk 0 0 with load distance 8 and
            // a place at 12 3 of radius 4 gives max(12, 3) = 12 ≤ 12, so the player is near.
            if (Math.max(Math.abs(place.x() - at.x), Math.abs(place.z() - at.z))
                <= view + place.radius()) {
                return true;
            }
        }
        return false;
    }
    
    private static void onServerTick(MinecraftServer server) {
        long now = server.getTickCount();
        // Runs once every 20 ticks and skips the work when no shaft exists and nobody holds
        // anything.
        if (now % PLAYER_TICKS != 0 || (SHAFTS.isEmpty() && HELD.isEmpty())) return;
        List<ServerPlayer> players = server.getPlayerList().getPlayers();
        
        // Per player, the union of every shaft they are near; LinkedHashSet keeps place order and
        // merges places shared by shafts.
        Map<ServerPlayer, Set<ChunkLoader>> wanted = new HashMap<>();
        Iterator<Map.Entry<Key, Shaft>> it = SHAFTS.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Key, Shaft> entry = it.next();
            Shaft shaft = entry.getValue();
            boolean held = false;
            for (ServerPlayer player : players) {
                if (near(player, shaft.places)) {
                    held = true;
                    // A player near any place of a shaft wants all of that shaft's places, across
                    // every dimension of the chain.
                    wanted.computeIfAbsent(player, x -> new LinkedHashSet<>())
                        .addAll(shaft.places);
                }
            }
            if (!held) {
                // A shaft nobody is near has no orphan clock, so it is never dropped here.
                shaft.heldSince = -1;
                continue;
            }
            if (shaft.heldSince < 0) {
                // The first pass in which the shaft is held starts the clock without checking it.
                shaft.heldSince = now;
                continue;
            }
            // Counts from the later of heldSince and lastUpdate: heldSince 1000, lastUpdate 900,
            // now 1620 gives 620 > 600 and the shaft is dropped; with lastUpdate 1500 it is 120
            // and the shaft stays. Its places were already added to wanted this pass.
            if (now - Math.max(shaft.heldSince, shaft.lastUpdate) > ORPHAN_TICKS) {
                LOGGER.info(
                    "[IPElevator] pulley {}: no longer there while its shaft was held, the shaft is dropped",
                    entry.getKey()
                );
                it.remove();
            }
        }
        
        Iterator<Map.Entry<UUID, Held>> heldIterator = HELD.entrySet().iterator();
        while (heldIterator.hasNext()) {
            Held held = heldIterator.next().getValue();
            // Players who left or were removed lose their entry here, before the diff below.
            if (held.player().isRemoved() || !players.contains(held.player())) {
                // Forget players who are gone.
                heldIterator.remove();
            }
        }
        
        // Players who want something now or held something before.
        Set<ServerPlayer> touched = new HashSet<>(wanted.keySet());
        // Players who held something are included so that wanting nothing now removes their
        // loaders.
        for (Held held : HELD.values()) touched.add(held.player());
        for (ServerPlayer player : touched) {
            Set<ChunkLoader> want = wanted.getOrDefault(player, Set.of());
            Held before = HELD.get(player.getUUID());
            List<ChunkLoader> had = before == null ? List.of() : before.loaders();
            // Set equality ignores order, so an unchanged set makes no tracking calls and writes
            // no log.
            if (new LinkedHashSet<>(had).equals(want)) continue;
            
            // Remove the loaders no longer wanted, add the new ones.
            List<ChunkLoader> kept = new ArrayList<>();
            for (ChunkLoader loader : had) {
                if (want.contains(loader)) {
                    kept.add(loader);
                    continue;
                }
                ImmPtlChunkTracking.removePerPlayerAdditionalChunkLoader(player, loader);
            }
            for (ChunkLoader loader : want) {
                if (!kept.contains(loader)) {
                    ImmPtlChunkTracking.addPerPlayerAdditionalChunkLoader(player, loader);
                    kept.add(loader);
                }
            }
            // An empty result removes the entry, so the player is not visited next pass unless
            // they want something.
            if (kept.isEmpty()) HELD.remove(player.getUUID());
            else HELD.put(player.getUUID(), new Held(player, kept));
            LOGGER.info(
                "[IPElevator] elevator shafts held for {}: {}",
                player.getGameProfile().getName(), kept.isEmpty() ? "none" : describe(kept)
            );
        }
    }
    
    private static String describe(List<ChunkLoader> places) {
        StringBuilder text = new StringBuilder();
        for (ChunkLoader place : places) {
            // Each place is written as, say, "overworld chunk 3 -5 r2", joined with commas.
            text.append(text.isEmpty() ? "" : ", ").append(place.dimension().location().getPath())
                .append(" chunk ").append(place.x()).append(' ').append(place.z())
                .append(" r").append(place.radius());
        }
        return text.toString();
    }
}
