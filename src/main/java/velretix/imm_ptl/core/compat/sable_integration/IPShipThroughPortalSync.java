/*
 * Mirrors Sable sub-levels, called ships here, to players who see their chunks through a portal
 * instead of through Sable's own range tracking. A periodic rescan finds the players who view each
 * ship's footprint from another level, or from beyond their own load distance. For each player it
 * then starts new ships with a redirected full sync, sends plot chunks that loaded later, stops
 * ships that are no longer seen, and drops ships that Sable now tracks itself. Every tick, the
 * poses and velocities of all synced ships go out as redirected snapshot packets. The static
 * SYNCED map, from player to ship to Synced record, is the shared state. The public hooks pass
 * ships between this sync and Sable when players change level or ships arrive or leave, and they
 * add portal viewers to chunk and broadcast recipient lists.
 */
package velretix.imm_ptl.core.compat.sable_integration;

import com.mojang.logging.LogUtils;

import dev.ryanhcode.sable.SableConfig;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.network.packets.ClientboundSableSnapshotDualPacket;
import dev.ryanhcode.sable.network.packets.ClientboundSableSnapshotInfoDualPacket;
import dev.ryanhcode.sable.network.packets.tcp.ClientboundStopTrackingSubLevelPacket;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.plot.PlotChunkHolder;
import dev.ryanhcode.sable.sublevel.plot.SubLevelPlayerChunkSender;
import dev.ryanhcode.sable.sublevel.system.SubLevelTrackingSystem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;
import org.joml.Vector3f;
import org.slf4j.Logger;

import velretix.imm_ptl.core.McHelper;
import velretix.imm_ptl.core.chunk_loading.ImmPtlChunkTracking;
import velretix.imm_ptl.core.compat.mixin_sable.IPSubLevelTrackingSystemAccessor;
import velretix.imm_ptl.core.compat.sable_straddle.IPStraddle;
import velretix.imm_ptl.core.network.PacketRedirection;

public final class IPShipThroughPortalSync {

    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * A rescan runs when tickCount is a multiple of this value, so on every 10th tick. Movement
     * packets still go out on every tick.
     */
    private static final int RESCAN_INTERVAL_TICKS = 10;

    /**
     * Caps the number of ships synced per player. reconcilePlayer, onShipArrived and
     * adoptFromSable stop adding ships once a player's map holds this many.
     */
    private static final int MAX_SHIPS_PER_PLAYER = 40;

    /**
     * Limits how many chunk columns collectViewers samples along each axis, so a ship costs at
     * most 8 x 8 chunk lookups however large it is.
     */
    private static final int MAX_FOOTPRINT_SAMPLES = 8;

    /**
     * Maps player UUID to ship UUID to the record of what was sent. Most paths remove an inner map
     * once it is empty. These are plain HashMaps with no locking.
     */
    private static final Map<UUID, Map<UUID, Synced>> SYNCED = new HashMap<>();

    /**
     * Holds the dimension each player was in at their last reconcile, so a level change between
     * rescans can be detected.
     */
    private static final Map<UUID, ResourceKey<Level>> LAST_DIM = new HashMap<>();

    /**
     * Holds the wall-clock time of the last movement send for each player. It feeds the elapsed
     * value in snapshot info packets.
     */
    private static final Map<UUID, Long> LAST_MOVE_MS = new HashMap<>();

    /**
     * Stays null until the first check, then caches whether the accessor mixin is present.
     */
    private static @Nullable Boolean accessorAvailable;

    /**
     * Set after the first successful full sync, so the activation message is logged only once.
     * reset() does not clear it.
     */
    private static boolean activeLogged;

    private IPShipThroughPortalSync() {
    }

    /**
     * Clears all per-player state, but keeps the cached accessor check and the activation flag.
     */
    static void reset() {
        SYNCED.clear();
        LAST_DIM.clear();
        LAST_MOVE_MS.clear();
    }

    /**
     * Forgets the player's synced ships and last dimension without sending any stop-tracking
     * packets. The player's LAST_MOVE_MS entry is kept.
     */
    public static void onClientLevelsDropped(ServerPlayer player) {
        UUID id = player.getUUID();
        Map<UUID, Synced> dropped = SYNCED.remove(id);
        LAST_DIM.remove(id);
        if (dropped != null && !dropped.isEmpty()) {
            LOGGER.debug(
                "[IPShipThroughPortal] {} changes dimension without a portal: forgot {} ship(s) synced through portals",
                player.getGameProfile().getName(), dropped.size()
            );
        }
    }

    /**
     * Runs once per server tick and does nothing when the mixin is missing. Newly visible ships
     * are picked up at most once per rescan interval, while the motion of ships already synced is
     * sent on every tick.
     */
    public static void tick(MinecraftServer server, long tickCount) {
        if (!isAccessorAvailable()) {
            return;
        }
        if (tickCount % RESCAN_INTERVAL_TICKS == 0) {
            rescan(server);
        }
        sendMovement(server);
    }

    /**
     * isAssignableFrom is true only when the mixin has made SubLevelTrackingSystem implement the
     * accessor interface. The result is computed once, so the warning is also logged once.
     */
    private static boolean isAccessorAvailable() {
        if (accessorAvailable == null) {
            accessorAvailable = IPSubLevelTrackingSystemAccessor.class.isAssignableFrom(SubLevelTrackingSystem.class);
            if (!accessorAvailable) {
                LOGGER.warn("[IPShipThroughPortal] DISABLED - the SubLevelTrackingSystem accessor mixin was not applied");
            }
        }
        return accessorAvailable;
    }

    /**
     * The cast only works once isAccessorAvailable has returned true, and every path that reaches
     * this method checks that first.
     */
    private static IPSubLevelTrackingSystemAccessor accessor(SubLevelTrackingSystem trackingSystem) {
        return (IPSubLevelTrackingSystemAccessor) trackingSystem;
    }

    /**
     * Builds a fresh picture of who sees which ship across every level, skipping removed and worn
     * ships. It then reconciles every player who either sees a ship now or still has ships synced,
     * so ships that left view get stopped too.
     */
    private static void rescan(MinecraftServer server) {
        Map<UUID, Map<UUID, ServerSubLevel>> visibleShipsByPlayer = new HashMap<>();
        Map<UUID, ServerPlayer> playersById = new HashMap<>();
        Map<UUID, ServerLevel> shipLevels = new HashMap<>();
        for (ServerLevel level : server.getAllLevels()) {
            ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
            if (container != null && !container.getAllSubLevels().isEmpty()) {
                // List.copyOf takes a snapshot of the container's collection before the loop walks
                // it.
                for (ServerSubLevel sub : List.copyOf(container.getAllSubLevels())) {
                    if (sub.isRemoved() || IPPymCompat.isWorn(sub)) {
                        continue;
                    }
                    collectViewers(level, sub, visibleShipsByPlayer, playersById, shipLevels);
                }
            }
        }
        // The union covers players who no longer see anything but still hold synced ships, so
        // those ships can be stopped.
        Set<UUID> players = new HashSet<>(visibleShipsByPlayer.keySet());
        players.addAll(SYNCED.keySet());
        for (UUID playerId : players) {
            ServerPlayer player = playersById.get(playerId);
            // Players with synced ships but no visible ship are missing from playersById, so they
            // are looked up by UUID instead.
            if (player == null) {
                player = server.getPlayerList().getPlayer(playerId);
            }
            // A player who is no longer online loses all of their state here, and no stop packet
            // is sent because there is no player to send it to.
            if (player == null) {
                SYNCED.remove(playerId);
                LAST_DIM.remove(playerId);
                LAST_MOVE_MS.remove(playerId);
                continue;
            }
            reconcilePlayer(server, player, visibleShipsByPlayer.getOrDefault(playerId, Map.of()), shipLevels);
        }
    }

    /**
     * Brings one player's synced set into line with what they can see, in three steps. First,
     * after a level change, it passes ships to Sable. Next, it drops ships that Sable tracks or
     * that left view. Last, it adds newly visible ships up to the cap. The visible map may be
     * empty.
     */
    private static void reconcilePlayer(
        MinecraftServer server,
        ServerPlayer player,
        Map<UUID, ServerSubLevel> visible,
        Map<UUID, ServerLevel> shipLevels
    ) {
        UUID playerId = player.getUUID();
        // computeIfAbsent may create an empty map here, and the end of this method removes it
        // again if it stays empty.
        Map<UUID, Synced> playerSynced = SYNCED.computeIfAbsent(playerId, id -> new HashMap<>());

        ResourceKey<Level> currentDim = player.level().dimension();
        // put records the current dimension and returns the previous one in a single step. The
        // previous value is null on a player's first reconcile, which skips the hand-over block.
        ResourceKey<Level> lastDim = LAST_DIM.put(playerId, currentDim);
        if (lastDim != null && !lastDim.equals(currentDim)) {
            // the player arrived in a ship's dimension: Sable takes over ships it already tracks for them
            ServerLevel arrival = server.getLevel(currentDim);
            Map<UUID, ServerSubLevel> arrivalShips = arrival == null
                ? Map.of() : indexFor(arrival, new HashMap<>());
            // Only ships in the arrival dimension are checked. A ship that is gone from that level
            // gets a stop packet and is dropped. A ship in Sable range that Sable already tracks
            // for this player is dropped silently. Any other ship stays synced through the portal.
            playerSynced.entrySet().removeIf(e -> {
                Synced s = e.getValue();
                if (!s.dim.equals(currentDim)) {
                    return false;
                }
                ServerSubLevel sub = arrivalShips.get(e.getKey());
                if (sub == null || sub.isRemoved()) {
                    sendStopTracking(player, s);
                    return true;
                }
                if (!inSableRange(player, arrival, sub)) {
                    return false;
                }
                if (!sub.getTrackingPlayers().contains(playerId)) {
                    return false;
                }
                return true;
            });
        }

        // Ships to stop are gathered here and removed after the loop. Only Sable-tracked ships are
        // removed inside the loop, through the iterator, which is the only kind of removal a
        // HashMap allows during iteration.
        List<UUID> gone = new ArrayList<>();
        ServerLevel ownLevel = player.serverLevel();
        // Index of the ships in the player's own level. It is built lazily, at most once per call,
        // and only if some synced ship is in that dimension.
        Map<UUID, ServerSubLevel> ownShips = null;
        for (var it = playerSynced.entrySet().iterator(); it.hasNext(); ) {
            var e = it.next();
            UUID shipId = e.getKey();
            ServerSubLevel sub = null;
            if (e.getValue().dim.equals(ownLevel.dimension())) {
                if (ownShips == null) {
                    ownShips = indexFor(ownLevel, new HashMap<>());
                }
                sub = ownShips.get(shipId);
                if (sub != null && !sub.isRemoved() && sub.getTrackingPlayers().contains(player.getUUID())) {
                    it.remove();
                    continue;
                }
            }
            // A ship stays if the rescan still saw it through a portal. It also stays if it sits
            // in the player's own level within Sable range while Sable does not yet list the
            // player as tracking it.
            boolean stillThere = visible.containsKey(shipId)
                || (sub != null && !sub.isRemoved() && inSableRange(player, ownLevel, sub));
            if (!stillThere) {
                gone.add(shipId);
            }
        }
        for (UUID shipId : gone) {
            Synced synced = playerSynced.remove(shipId);
            if (synced != null) {
                sendStopTracking(player, synced);
            }
        }
        // Ships that are already synced only receive newly loaded plot chunks, while new ships get
        // a full sync.
        for (Map.Entry<UUID, ServerSubLevel> e : visible.entrySet()) {
            Synced existing = playerSynced.get(e.getKey());
            if (existing != null) {
                ServerLevel shipLevel = shipLevels.get(e.getKey());
                if (shipLevel != null) {
                    topUpChunks(player, shipLevel, e.getValue(), existing);
                }
                continue;
            }
            // break ends the whole loop at the cap. Any remaining visible entries, including chunk
            // top-ups for ships already synced, wait for a later rescan.
            if (playerSynced.size() >= MAX_SHIPS_PER_PLAYER) {
                break;
            }
            ServerLevel shipLevel = shipLevels.get(e.getKey());
            // A ship that Sable already tracks in the player's own level needs no portal sync.
            if (shipLevel == player.level() && e.getValue().getTrackingPlayers().contains(player.getUUID())) {
                continue;
            }
            if (shipLevel == null) {
                continue;
            }
            Synced synced = sendStartTracking(player, shipLevel, e.getValue());
            if (synced != null) {
                playerSynced.put(e.getKey(), synced);
            }
        }
        // Keeps SYNCED free of empty inner maps, so the isEmpty fast paths in sendMovement and
        // withPortalViewers stay accurate.
        if (playerSynced.isEmpty()) {
            SYNCED.remove(playerId);
        }
    }

    /**
     * Finds the players who see sub through a portal and records them in the three output maps.
     * Players come from chunk sampling or from IPStraddle's far-half callback, and duplicates
     * collapse by UUID. Nothing is written unless at least one viewer is found.
     */
    private static void collectViewers(
        ServerLevel level,
        ServerSubLevel sub,
        Map<UUID, Map<UUID, ServerSubLevel>> visibleShipsByPlayer,
        Map<UUID, ServerPlayer> playersById,
        Map<UUID, ServerLevel> shipLevels
    ) {
        AABB bounds = IPSableBridge.worldAabb(sub);
        // The arithmetic shift by 4 turns block coordinates into chunk coordinates and rounds
        // toward negative infinity. For example, block -1 gives chunk -1 and block 33 gives chunk
        // 2.
        int minCx = (int) Math.floor(bounds.minX) >> 4;
        int maxCx = (int) Math.floor(bounds.maxX) >> 4;
        int minCz = (int) Math.floor(bounds.minZ) >> 4;
        int maxCz = (int) Math.floor(bounds.maxZ) >> 4;
        int spanX = maxCx - minCx + 1;
        int spanZ = maxCz - minCz + 1;
        // sample at most MAX_FOOTPRINT_SAMPLES chunks per axis of the ship's footprint
        int strideX = Math.max(1, (spanX + MAX_FOOTPRINT_SAMPLES - 1) / MAX_FOOTPRINT_SAMPLES);
        // This is ceiling division. A span of 20 chunks gives a stride of (20 + 7) / 8 = 3, which
        // samples offsets 0, 3, and so on up to 18, seven columns in all, so the last column can
        // be skipped. Spans of up to 8 chunks use stride 1 and visit every column.
        int strideZ = Math.max(1, (spanZ + MAX_FOOTPRINT_SAMPLES - 1) / MAX_FOOTPRINT_SAMPLES);
        Map<UUID, ServerPlayer> viewers = null;
        for (int cx = minCx; cx <= maxCx; cx += strideX) {
            for (int cz = minCz; cz <= maxCz; cz += strideZ) {
                for (ServerPlayer player : ImmPtlChunkTracking.getPlayersViewingChunk(level.dimension(), cx, cz).toList()) {
                    // same-level players only count when they see the chunk through a portal and Sable doesn't track it
                    if (player.level() == level && (inSableRange(player, level, sub) || !outsideOwnView(player, cx, cz))) {
                        continue;
                    }
                    if (viewers == null) {
                        viewers = new HashMap<>();
                    }
                    viewers.put(player.getUUID(), player);
                }
            }
        }
        // A one-element array holds the map so that the lambda below, which may only capture
        // effectively final variables, can replace it. It starts with the chunk-sampled viewers,
        // so both sources end up in one map.
        final Map<UUID, ServerPlayer>[] farHalf = new Map[]{viewers};
        IPStraddle.forEachFarHalfViewer(sub, player -> {
            // Far-half viewers who are in the ship's own level are ignored.
            if (player.level() == level) {
                return;
            }
            if (farHalf[0] == null) {
                farHalf[0] = new HashMap<>();
            }
            farHalf[0].put(player.getUUID(), player);
        });
        viewers = farHalf[0];
        if (viewers == null) {
            return;
        }
        // shipLevels is written once per viewer, but always with the same level for this ship.
        for (Map.Entry<UUID, ServerPlayer> e : viewers.entrySet()) {
            playersById.put(e.getKey(), e.getValue());
            visibleShipsByPlayer.computeIfAbsent(e.getKey(), id -> new HashMap<>()).put(sub.getUniqueId(), sub);
            shipLevels.put(sub.getUniqueId(), level);
        }
    }

    /**
     * Compares squared distances to avoid a square root. With a range of 64, a ship 60 blocks away
     * gives 3600 < 4096, so it counts as in range. A player in another level is never in range.
     */
    private static boolean inSableRange(ServerPlayer player, ServerLevel level, ServerSubLevel sub) {
        if (player.level() != level) {
            return false;
        }
        double range = SableConfig.SUB_LEVEL_TRACKING_RANGE.getAsDouble();
        return sub.logicalPose().position().distanceSquared(player.getX(), player.getY(), player.getZ()) < range * range;
    }

    /**
     * This is a square test, not a circular one. With a load distance of 8 and the player in chunk
     * (0, 0), chunk (9, 2) is outside while chunk (8, 8) is inside.
     */
    private static boolean outsideOwnView(ServerPlayer player, int chunkX, int chunkZ) {
        int dist = McHelper.getPlayerLoadDistance(player);
        return Math.abs(chunkX - player.chunkPosition().x) > dist
            || Math.abs(chunkZ - player.chunkPosition().z) > dist;
    }

    /**
     * Sends sub to the player in full, redirected into the ship's dimension, and returns a new
     * record for it. It returns null when the container or tracking system is missing, or when
     * anything throws.
     */
    private static @Nullable Synced sendStartTracking(ServerPlayer player, ServerLevel shipLevel, ServerSubLevel sub) {
        ServerSubLevelContainer container = SubLevelContainer.getContainer(shipLevel);
        if (container == null) {
            return null;
        }
        SubLevelTrackingSystem trackingSystem = container.trackingSystem();
        if (trackingSystem == null) {
            return null;
        }
        try {
            // The plot coordinate is stored in the record and is later used to name the ship in
            // snapshot and stop-tracking packets.
            long plotCoordinate = IPSubLevelTrackingSystemAccessor.ip_getSubLevelLong(sub, container);
            // The begin/end pair brackets the full sync for the player, and the finally block
            // closes it even when the sync throws.
            IPSablePortalSync.beginForceRedirect();
            try {
                PacketRedirection.withForceRedirect(
                    shipLevel,
                    () -> accessor(trackingSystem).ip_sendFullSync(player, sub, null)
                );
            } finally {
                IPSablePortalSync.endForceRedirect();
            }
            if (!activeLogged) {
                activeLogged = true;
                LOGGER.debug(
                    "[IPShipThroughPortal] active - syncing sable craft to players viewing {} through a portal",
                    shipLevel.dimension().location()
                );
            }
            Synced synced = new Synced(shipLevel.dimension(), plotCoordinate);
            // Marks every plot chunk loaded right now as already sent. If listing them throws, the
            // set stays partial and topUpChunks sends the difference later.
            try {
                for (var holder : sub.getPlot().getLoadedChunks()) {
                    synced.sentChunks.add(holder.getPos().toLong());
                }
            } catch (Throwable ignored) {
            }
            LOGGER.debug(
                "[IPShipThroughPortal] sent craft {} in {} to player {} (viewing from {}, {} plot chunk(s))",
                sub.getUniqueId(), shipLevel.dimension().location(),
                player.getUUID(), player.level().dimension().location(), synced.sentChunks.size()
            );
            return synced;
        } catch (Throwable t) {
            LOGGER.warn("[IPShipThroughPortal] full sync failed for craft {}: {}", sub.getUniqueId(), t.toString());
            return null;
        }
    }

    /**
     * Starts the portal sync straight away for players who see a ship that has just arrived in
     * level, instead of waiting for the next rescan. Players who already sync this ship, or who
     * are at the cap, are skipped.
     */
    public static void onShipArrived(ServerLevel level, ServerSubLevel sub) {
        if (!isAccessorAvailable()) {
            return;
        }
        Map<UUID, Map<UUID, ServerSubLevel>> visibleShipsByPlayer = new HashMap<>();
        Map<UUID, ServerPlayer> playersById = new HashMap<>();
        Map<UUID, ServerLevel> shipLevels = new HashMap<>();
        collectViewers(level, sub, visibleShipsByPlayer, playersById, shipLevels);
        for (ServerPlayer player : playersById.values()) {
            Map<UUID, Synced> playerSynced = SYNCED.computeIfAbsent(player.getUUID(), id -> new HashMap<>());
            if (playerSynced.containsKey(sub.getUniqueId()) || playerSynced.size() >= MAX_SHIPS_PER_PLAYER) {
                continue;
            }
            Synced synced = sendStartTracking(player, level, sub);
            if (synced != null) {
                playerSynced.put(sub.getUniqueId(), synced);
            }
        }
        // computeIfAbsent above may leave empty maps behind for players who were skipped or whose
        // sync failed, and this removes them.
        SYNCED.values().removeIf(Map::isEmpty);
    }

    /**
     * Takes a ship that Sable was tracking into this sync without sending it again. The player
     * must be outside Sable range and still count as a portal viewer in collectViewers. Every
     * loaded plot chunk is recorded as already sent. Returns true when the ship is now synced here
     * or already was.
     */
    public static boolean adoptFromSable(ServerPlayer player, ServerLevel level, ServerSubLevel sub) {
        if (!isAccessorAvailable() || sub.isRemoved() || IPPymCompat.isWorn(sub)) {
            return false;
        }
        if (inSableRange(player, level, sub)) {
            return false;
        }
        Map<UUID, Map<UUID, ServerSubLevel>> visibleShipsByPlayer = new HashMap<>();
        collectViewers(level, sub, visibleShipsByPlayer, new HashMap<>(), new HashMap<>());
        if (!visibleShipsByPlayer.containsKey(player.getUUID())) {
            return false;
        }
        Map<UUID, Synced> playerSynced = SYNCED.computeIfAbsent(player.getUUID(), id -> new HashMap<>());
        if (playerSynced.containsKey(sub.getUniqueId())) {
            return true;
        }
        if (playerSynced.size() >= MAX_SHIPS_PER_PLAYER) {
            return false;
        }
        // When the container is missing, an empty inner map may be left behind, and
        // reconcilePlayer removes it on the next rescan.
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null) {
            return false;
        }
        Synced synced = new Synced(level.dimension(), IPSubLevelTrackingSystemAccessor.ip_getSubLevelLong(sub, container));
        for (var holder : sub.getPlot().getLoadedChunks()) {
            synced.sentChunks.add(holder.getPos().toLong());
        }
        playerSynced.put(sub.getUniqueId(), synced);
        LOGGER.debug(
            "[IPShipThroughPortal] ship {} stays on the client of {} after they left {}: synced through the portal",
            sub.getUniqueId(), player.getGameProfile().getName(), level.dimension().location()
        );
        return true;
    }

    /**
     * Tries to adopt each ship that Sable tracks for this player in the level being left. The
     * result of each attempt is not used.
     */
    public static void onPlayerLeftLevel(ServerPlayer player, ServerLevel from) {
        if (!isAccessorAvailable()) {
            return;
        }
        ServerSubLevelContainer container = SubLevelContainer.getContainer(from);
        if (container == null) {
            return;
        }
        for (ServerSubLevel sub : List.copyOf(container.getAllSubLevels())) {
            if (sub.isRemoved() || !sub.getTrackingPlayers().contains(player.getUUID())) {
                continue;
            }
            adoptFromSable(player, from, sub);
        }
    }

    /**
     * Does the reverse of adoptFromSable. If this sync has already delivered the ship in level's
     * dimension, it first sends any missing plot chunks so the client holds the whole plot, then
     * drops the record and returns true. It returns false when the ship was not synced here for
     * that dimension.
     */
    public static boolean handOverToSable(ServerPlayer player, ServerLevel level, ServerSubLevel sub) {
        Map<UUID, Synced> playerSynced = SYNCED.get(player.getUUID());
        Synced synced = playerSynced == null ? null : playerSynced.get(sub.getUniqueId());
        if (synced == null || !synced.dim.equals(level.dimension())) {
            return false;
        }
        topUpChunks(player, level, sub, synced);
        playerSynced.remove(sub.getUniqueId());
        if (playerSynced.isEmpty()) {
            SYNCED.remove(player.getUUID());
        }
        LOGGER.debug(
            "[IPShipThroughPortal] ship {} was already on the client of {} through a portal: Sable tracks it without a full sync",
            sub.getUniqueId(), player.getGameProfile().getName()
        );
        return true;
    }

    /**
     * Scans every player's map, so the cost grows with the number of players who hold synced
     * ships. Offline players are left out.
     */
    public static List<ServerPlayer> getPortalViewers(MinecraftServer server, UUID shipId) {
        List<ServerPlayer> result = new ArrayList<>();
        for (var entry : SYNCED.entrySet()) {
            if (!entry.getValue().containsKey(shipId)) {
                continue;
            }
            ServerPlayer player = server.getPlayerList().getPlayer(entry.getKey());
            if (player != null) {
                result.add(player);
            }
        }
        return result;
    }

    /**
     * Sends one snapshot with the ship's current logical pose and velocities to each player Sable
     * tracks it for, using the interpolation tick minus one as the snapshot id. It returns early
     * when no one tracks the ship, and failures are only logged at debug level.
     */
    public static void resendLastPose(ServerLevel level, ServerSubLevel sub) {
        if (!isAccessorAvailable()) {
            return;
        }
        try {
            ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
            if (container == null || container.trackingSystem() == null || sub.getTrackingPlayers().isEmpty()) {
                return;
            }
            int snapshotId = container.trackingSystem().getInterpolationTick() - 1;
            var entry = new ClientboundSableSnapshotDualPacket.Entry(
                IPSubLevelTrackingSystemAccessor.ip_getSubLevelLong(sub, container),
                new Pose3d(sub.logicalPose()),
                toVector3f(sub.latestLinearVelocity),
                toVector3f(sub.latestAngularVelocity)
            );
            ClientboundCustomPayloadPacket packet = new ClientboundCustomPayloadPacket(
                new ClientboundSableSnapshotDualPacket(snapshotId, List.of(entry))
            );
            // Tracking player UUIDs that are not found in this level are skipped.
            for (UUID id : sub.getTrackingPlayers()) {
                if (level.getPlayerByUUID(id) instanceof ServerPlayer player) {
                    player.connection.send(packet);
                }
            }
        } catch (Throwable t) {
            LOGGER.debug("[IPShipThroughPortal] could not resend the last pose of ship {}: {}", sub.getUniqueId(), t.toString());
        }
    }

    /**
     * Stops this ship for every player who has it synced from dim. Records for the same ship UUID
     * in another dimension are kept.
     */
    public static void onShipLeftDimension(MinecraftServer server, UUID shipId, ResourceKey<Level> dim) {
        for (var entry : SYNCED.entrySet()) {
            Synced synced = entry.getValue().get(shipId);
            if (synced == null || !synced.dim.equals(dim)) {
                continue;
            }
            // Removing from the inner map during the loop is allowed because the outer map, which
            // the loop iterates, does not change until the loop ends.
            entry.getValue().remove(shipId);
            ServerPlayer player = server.getPlayerList().getPlayer(entry.getKey());
            if (player != null) {
                sendStopTracking(player, synced);
            }
        }
        SYNCED.values().removeIf(Map::isEmpty);
    }

    /**
     * Adds to players any portal viewer who already holds this plot chunk of the ship at chunkPos.
     * Chunks not yet in sentChunks are skipped and left to topUpChunks. The input list is never
     * changed: it is returned as it is when nothing is added, and otherwise copied at the first
     * addition.
     */
    public static List<ServerPlayer> withPortalViewers(ServerLevel level, ChunkPos chunkPos, List<ServerPlayer> players) {
        // Fast path for when no player has any ship synced.
        if (SYNCED.isEmpty()) {
            return players;
        }
        var container = dev.ryanhcode.sable.api.sublevel.SubLevelContainer.getContainer(level);
        var plot = container == null ? null : container.getPlot(chunkPos);
        var ship = plot == null ? null : plot.getSubLevel();
        if (ship == null) {
            return players;
        }
        UUID shipId = ship.getUniqueId();
        long packedPos = chunkPos.toLong();
        List<ServerPlayer> result = null;
        for (var e : SYNCED.entrySet()) {
            Synced synced = e.getValue().get(shipId);
            if (synced == null || !synced.dim.equals(level.dimension()) || !synced.sentChunks.contains(packedPos)) {
                continue;
            }
            ServerPlayer player = level.getServer().getPlayerList().getPlayer(e.getKey());
            if (player == null || players.contains(player)) {
                continue;
            }
            if (result == null) {
                result = new ArrayList<>(players);
            }
            result.add(player);
        }
        return result != null ? result : players;
    }

    /**
     * Wraps a packet that is already built in a supplier.
     */
    public static void broadcastToOtherDimensions(
        ServerLevel level, double x, double y, double z, double range, @Nullable Player except, Packet<?> packet
    ) {
        broadcastToOtherDimensions(level, x, y, z, range, except, () -> packet);
    }

    /**
     * Sends the packet to players in other dimensions who see the point through a portal.
     * Plot-space positions go to the portal viewers of the owning ship. Other positions go to
     * chunk watchers in other levels who are loaded and within the radius. The except player and
     * anyone in level are skipped, and the supplier runs at most once, only when there is a
     * recipient.
     */
    public static void broadcastToOtherDimensions(
        ServerLevel level, double x, double y, double z, double range, @Nullable Player except, Supplier<Packet<?>> packet
    ) {
        BlockPos pos = BlockPos.containing(x, y, z);
        ChunkPos chunkPos = new ChunkPos(pos);

        List<ServerPlayer> targets;
        if (IPSableCompatHelper.isPlotSpacePosition(x, z)) {
            // Because it starts from an empty list, this yields only portal viewers who already
            // hold that plot chunk.
            targets = withPortalViewers(level, chunkPos, List.of());
        } else {
            var playerToWatchRecord = ImmPtlChunkTracking.getWatchRecordForChunk(
                level.dimension(), chunkPos.x, chunkPos.z
            );
            if (playerToWatchRecord == null) {
                return;
            }
            targets = new ArrayList<>();
            for (var watchRecord : playerToWatchRecord.values()) {
                // Watch records whose chunk is not yet loaded to the player are skipped.
                if (!watchRecord.isLoadedToPlayer) {
                    continue;
                }
                if (watchRecord.player.level() == level) {
                    continue;
                }
                if (!ImmPtlChunkTracking.isPlayerWatchingChunkWithinRadius(
                    watchRecord.player, level.dimension(), chunkPos.x, chunkPos.z, (int) range + 16
                )) {
                    continue;
                }
                targets.add(watchRecord.player);
            }
        }
        Packet<?> built = null;
        for (ServerPlayer player : targets) {
            if (player == except) {
                continue;
            }
            if (player.level() == level) {
                continue;
            }
            // The packet is built lazily and the same instance is shared by all targets.
            if (built == null) {
                built = packet.get();
            }
            sendRedirected(player, level.dimension(), built);
        }
    }

    /**
     * Players in the target dimension get the packet directly, and everyone else gets it
     * redirected into that dimension.
     */
    public static void sendToViewer(ServerPlayer player, ResourceKey<Level> dim, Packet<?> packet) {
        if (player.level().dimension().equals(dim)) {
            player.connection.send(packet);
        } else {
            sendRedirected(player, dim, packet);
        }
    }

    /**
     * Sends plot chunks that loaded after the ship was first sent, by comparing the plot's loaded
     * set with synced.sentChunks. A chunk joins sentChunks only after its send returns, so a
     * failed chunk is tried again on the next call. The logged count includes failed chunks.
     */
    private static void topUpChunks(ServerPlayer player, ServerLevel level, ServerSubLevel sub, Synced synced) {
        try {
            var plot = sub.getPlot();
            Collection<PlotChunkHolder> loaded = plot.getLoadedChunks();
            if (loaded.isEmpty()) {
                return;
            }
            List<PlotChunkHolder> missing = new ArrayList<>();
            for (PlotChunkHolder holder : loaded) {
                long chunkPos = holder.getPos().toLong();
                if (!synced.sentChunks.contains(chunkPos)) {
                    missing.add(holder);
                }
            }
            if (missing.isEmpty()) {
                return;
            }
            IPSablePortalSync.beginForceRedirect();
            try {
                // Each chunk goes through the player's own connection inside withForceRedirect for
                // level, the same bracket that sendStartTracking uses.
                PacketRedirection.withForceRedirect(level, () -> {
                    for (PlotChunkHolder holder : missing) {
                        try {
                            SubLevelPlayerChunkSender.sendChunk(packet -> player.connection.send(packet), plot.getLightEngine(), holder.getChunk());
                            synced.sentChunks.add(holder.getPos().toLong());
                        } catch (Throwable ignored) {
                        }
                    }
                });
            } finally {
                IPSablePortalSync.endForceRedirect();
            }
            LOGGER.debug(
                "[IPShipThroughPortal] topped up {} late plot chunk(s) for craft {}",
                missing.size(), sub.getUniqueId()
            );
        } catch (Throwable t) {
            LOGGER.warn("[IPShipThroughPortal] chunk top-up failed: {}", t.toString());
        }
    }

    /**
     * Tells the client to drop the ship, keyed by the stored plot coordinate and redirected into
     * the ship's dimension. A failure is only logged.
     */
    private static void sendStopTracking(ServerPlayer player, Synced synced) {
        try {
            sendRedirected(
                player, synced.dim,
                new ClientboundCustomPayloadPacket(new ClientboundStopTrackingSubLevelPacket(synced.plotCoordinate))
            );
        } catch (Throwable t) {
            LOGGER.warn("[IPShipThroughPortal] stop-tracking failed: {}", t.toString());
        }
    }

    /**
     * Every tick, builds one snapshot entry per live synced ship for each online player. Ships
     * that were removed or whose level is missing are skipped.
     */
    private static void sendMovement(MinecraftServer server) {
        if (SYNCED.isEmpty()) {
            return;
        }
        long nowMs = System.currentTimeMillis();
        // Shared across all players within this tick, so each level's ship index is built only
        // once.
        Map<ResourceKey<Level>, Map<UUID, ServerSubLevel>> indexCache = new HashMap<>();
        for (var e : SYNCED.entrySet()) {
            ServerPlayer player = server.getPlayerList().getPlayer(e.getKey());
            if (player == null) {
                continue;
            }
            Long last = LAST_MOVE_MS.put(e.getKey(), nowMs);
            // Milliseconds since this player's previous send, clamped to the range 1 to 2000, and
            // 50 on the first send. For example, a previous send at 1000 and now 1080 gives 80,
            // while a 5000 ms gap gives 2000.
            int elapsed = last == null ? 50 : (int) Math.max(1, Math.min(2000, nowMs - last));
            // Entries are grouped by ship dimension because each pair of packets is redirected
            // into a single dimension.
            Map<ResourceKey<Level>, List<ClientboundSableSnapshotDualPacket.Entry>> byDim = new HashMap<>();
            for (var shipEntry : e.getValue().entrySet()) {
                Synced synced = shipEntry.getValue();
                ServerLevel shipLevel = server.getLevel(synced.dim);
                if (shipLevel == null) {
                    continue;
                }
                ServerSubLevel sub = indexFor(shipLevel, indexCache).get(shipEntry.getKey());
                if (sub == null || sub.isRemoved()) {
                    continue;
                }
                byDim.computeIfAbsent(synced.dim, d -> new ArrayList<>()).add(
                    new ClientboundSableSnapshotDualPacket.Entry(
                        synced.plotCoordinate,
                        sub.logicalPose(),
                        toVector3f(sub.latestLinearVelocity),
                        toVector3f(sub.latestAngularVelocity)
                    )
                );
            }
            for (var byDimEntry : byDim.entrySet()) {
                sendSnapshots(server, player, byDimEntry.getKey(), elapsed, byDimEntry.getValue());
            }
        }
    }

    /**
     * The info packet goes first, then the snapshot, both with the same id taken from the ship
     * level's interpolation tick. Any failure drops this update without logging, and the next tick
     * sends another.
     */
    private static void sendSnapshots(
        MinecraftServer server, ServerPlayer player, ResourceKey<Level> shipDim, int elapsedMs,
        List<ClientboundSableSnapshotDualPacket.Entry> entries
    ) {
        try {
            ServerLevel level = server.getLevel(shipDim);
            if (level == null) {
                return;
            }
            ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
            if (container == null || container.trackingSystem() == null) {
                return;
            }
            var trackingSystem = container.trackingSystem();
            int snapshotId = trackingSystem.getInterpolationTick();
            sendRedirected(
                player, shipDim,
                new ClientboundCustomPayloadPacket(new ClientboundSableSnapshotInfoDualPacket(elapsedMs, snapshotId, false))
            );
            sendRedirected(
                player, shipDim,
                new ClientboundCustomPayloadPacket(new ClientboundSableSnapshotDualPacket(snapshotId, entries))
            );
        } catch (Throwable t) {
        }
    }

    /**
     * Returns a map from ship UUID to ship for level, built once per dimension for each cache map
     * passed in. If listing fails, the partial or empty map is cached anyway.
     */
    private static Map<UUID, ServerSubLevel> indexFor(
        ServerLevel level, Map<ResourceKey<Level>, Map<UUID, ServerSubLevel>> cache
    ) {
        return cache.computeIfAbsent(level.dimension(), d -> {
            Map<UUID, ServerSubLevel> m = new HashMap<>();
            try {
                ServerSubLevelContainer cont = SubLevelContainer.getContainer(level);
                if (cont != null) {
                    for (ServerSubLevel sub : List.copyOf(cont.getAllSubLevels())) {
                        m.put(sub.getUniqueId(), sub);
                    }
                }
            } catch (Throwable ignored) {
            }
            return m;
        });
    }

    /**
     * The unchecked cast assumes every packet passed here is a client game packet. The finally
     * block closes the force-redirect bracket even if the send throws.
     */
    private static void sendRedirected(ServerPlayer player, ResourceKey<Level> dim, Packet<?> packet) {
        IPSablePortalSync.beginForceRedirect();
        try {
            PacketRedirection.sendRedirectedMessage(player, dim, (Packet<ClientGamePacketListener>) packet);
        } finally {
            IPSablePortalSync.endForceRedirect();
        }
    }

    /**
     * Narrows each component from double to float, losing precision.
     */
    private static Vector3f toVector3f(Vector3d vec) {
        return new Vector3f((float) vec.x, (float) vec.y, (float) vec.z);
    }

    /**
     * Records what this sync has delivered for one player and one ship. It holds the ship's
     * dimension, its plot coordinate for snapshot and stop-tracking packets, and the packed
     * ChunkPos longs of the plot chunks already sent.
     */
    private static final class Synced {
        final ResourceKey<Level> dim;
        final long plotCoordinate;
        final Set<Long> sentChunks = new HashSet<>();

        Synced(ResourceKey<Level> dim, long plotCoordinate) {
            this.dim = dim;
            this.plotCoordinate = plotCoordinate;
        }
    }

}
