/*
 * Moves the entities aboard a ship sub-level into another server level when the ship crosses a
 * portal. capture runs in the source level before the hop and records each entity's UUID, position
 * and rotation, the mount links among them, the seat blocks of seated riders, and the ship's
 * position. replay runs after the hop: it works out how far the ship moved, teleports vehicles
 * before their passengers, and queues re-seats and remounts in static lists. tickPendingRemounts
 * must be called every server tick to drain those queues with delays and bounded retries, and
 * takeCarriedPlayers hands out the players moved by the latest replay.
 */
package velretix.imm_ptl.core.compat.sable_integration;

import com.mojang.logging.LogUtils;

import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.plot.ServerLevelPlot;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;
import org.slf4j.Logger;

import velretix.imm_ptl.core.ScaleUtils;
import velretix.imm_ptl.core.portal.Portal;
import velretix.imm_ptl.core.teleportation.ServerTeleportationManager;

/**
 * Carries the entities on a Sable ship through a portal when the ship crosses it.
 *
 * <h3> What it does </h3>
 * The entities are captured on the source side before the hop, then teleported into the
 * destination level after it; mount links and Create seats are restored afterwards.
 * <ul>
 *   <li> Entities in the ship's plot, on its hull, and riders of vehicles on the ship are carried;
 *        a vehicle with passengers is moved as a unit where possible.
 *   <li> Entities on Create trains are left behind for Create to handle.
 * </ul>
 */
public final class IPShipRiderCarry {
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Entities found on the hull farther than this (squared distance) from the ship position
     * are not carried.
     */
    private static final double MAX_RIDER_OFFSET_SQR = 1024.0 * 1024.0;

    /** Ticks to wait before a re-seat or remount attempt. */
    private static final int REMOUNT_DELAY_TICKS = 10;
    /** Re-seat / remount tries before giving up. */
    private static final int REMOUNT_ATTEMPTS = 5;
    /** How many times a re-seat waits for the seat's chunk to become resident. */
    private static final int CHUNK_WAIT_ATTEMPTS = 40;
    /** Portal cooldown set on every carried entity. */
    private static final int CARRIED_PORTAL_COOLDOWN_TICKS = 300;

    /** Keeps plot chunks that hold a seated rider loaded. */
    private static final TicketType<ChunkPos> SEATED_RIDER_TICKET =
        TicketType.create("imm_ptl_seated_rider", Comparator.comparingLong(ChunkPos::toLong), 200);
    /**
     * Set on first use and never cleared in this class, so each of the two chunk-hold messages is
     * logged at most once.
     */
    private static boolean seatTicketLogged = false;
    private static boolean seatTicketErrorLogged = false;

    /**
     * Filled by replay and drained by tickPendingRemounts; every access is synchronized on the
     * list itself.
     */
    private static final List<PendingRemount> PENDING_REMOUNTS = new ArrayList<>();
    /**
     * Players teleported by the last {@link #replay}, drained by {@link #takeCarriedPlayers}.
     */
    private static final List<ServerPlayer> CARRIED_PLAYERS = new ArrayList<>();
    /**
     * Filled by replay and queueSit and drained by tickPendingSits, under the list's own monitor.
     */
    private static final List<PendingSit> PENDING_SITS = new ArrayList<>();

    private IPShipRiderCarry() {
    }

    /**
     * Drops every queued re-seat and remount without trying them; CARRIED_PLAYERS and the log-once
     * flags are left as they are.
     */
    static void reset() {
        synchronized (PENDING_REMOUNTS) {
            PENDING_REMOUNTS.clear();
        }
        synchronized (PENDING_SITS) {
            PENDING_SITS.clear();
        }
    }

    /**
     * Portals and other entities of this mod never belong to the ship.
     */
    private static boolean isPortalInfrastructure(Entity entity) {
        // Matching on the class-name prefix excludes every entity class under that package, not
        // only Portal subclasses; only the hull sweep uses this test.
        return entity instanceof Portal
            || entity.getClass().getName().startsWith("velretix.imm_ptl");
    }

    /**
     * An entity captured before the hop.
     * {@code plotSpace} records whether it was found in the ship's plot.
     */
    public record Binding(UUID uuid, Vec3 position, float yRot, float xRot, boolean plotSpace) {
    }

    /** A mount link to rebuild after the teleport. */
    public record MountLink(UUID passenger, UUID vehicle) {
    }

    /**
     * A rider seated on a vehicle on the ship; {@code seatBlockPos} is the vehicle's block position
     * in plot coordinates.
     */
    public record SeatBinding(UUID riderUuid, BlockPos seatBlockPos) {
    }

    /**
     * The hop's whole rider payload: the bindings to teleport, the mount links
     * among them, the seated-rider records, and the ship position before the hop.
     */
    public record Captured(List<Binding> bindings, List<MountLink> mounts,
                           List<SeatBinding> seats, Vec3 subPosBefore) {
        /**
         * Mount links and seats are only ever recorded for entities that also got a binding, so no
         * bindings means the whole payload is empty.
         */
        public boolean isEmpty() {
            return bindings.isEmpty();
        }
    }

    /**
     * Source-side capture: every entity in the ship's plot, entities on the hull in the world,
     * and riders of vehicles that are on the ship.
     */
    public static Captured capture(ServerLevel level, ServerSubLevel sub, boolean straddled) {
        ArrayList<Binding> bindings = new ArrayList<>();
        ArrayList<MountLink> mounts = new ArrayList<>();
        ArrayList<SeatBinding> seats = new ArrayList<>();
        // Shared by all three sweeps so each UUID gets at most one binding, whichever sweep found
        // it first.
        LinkedHashSet<UUID> seen = new LinkedHashSet<>();

        // Saved as subPosBefore and used as the centre for the hull distance limit.
        Vector3d subPosition = sub.logicalPose().position();
        Vec3 subPos = new Vec3(subPosition.x(), subPosition.y(), subPosition.z());

        ServerLevelPlot plot = sub.getPlot();

        // plot sweep: every entity in a chunk of this ship's plot
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        // Without a container both the plot sweep and the vehicle-on-plot check below are skipped,
        // so only hull entities and riders of already captured vehicles are carried.
        if (container != null) {

            // Walks every entity in the level, not just those near the ship, so the cost grows
            // with the level's entity count.
            for (Entity entity : level.getAllEntities()) {
                ChunkPos chunkPos = entity.chunkPosition();
                // Cheap coordinate test first; the container lookup is only made for plot-space
                // chunks.
                if (!IPSableCompatHelper.isPlotSpaceChunk(chunkPos)) continue;
                // Belongs to the ship being hopped, not just to any plot.
                boolean onThisPlot;
                try {
                    // A failing lookup skips this one entity instead of aborting the whole
                    // capture.
                    onThisPlot = container.getPlot(chunkPos) == plot;
                } catch (Throwable t) {
                    continue;
                }
                if (!onThisPlot) continue;
                if (!seen.add(entity.getUUID())) continue;
                bindings.add(new Binding(entity.getUUID(), entity.position(), entity.getYRot(), entity.getXRot(), true));
            }
        }

        // Grown by one block on every side so entities standing on the deck or touching the sides
        // fall inside the box.
        AABB hull = IPSableBridge.worldAabb(sub).inflate(1.0);

        int leftOnTrain = 0;
        int leftStanding = 0;
        // The predicate accepts everything; all filtering happens in the loop body.
        for (Entity entity : level.getEntities((Entity) null, hull, entity -> true)) {
            if (seen.contains(entity.getUUID())) continue;
            if (isPortalInfrastructure(entity)) continue;
            if (IPShipCreateCompat.isOnTrain(entity)) {
                // train carriages and their riders are left to Create
                leftOnTrain++;
                continue;
            }
            // while straddled, a player standing next to the ship goes through on their own
            if (straddled && entity instanceof Player && entity.getVehicle() == null) {
                leftStanding++;
                continue;
            }
            // MAX_RIDER_OFFSET_SQR is 1024 squared, i.e. 1024 blocks; an entity 30 blocks east and
            // 40 above the ship has a squared offset of 2500 and is kept.
            Vec3 offset = entity.position().subtract(subPos);
            if (offset.lengthSqr() > MAX_RIDER_OFFSET_SQR) continue;
            if (seen.add(entity.getUUID())) {
                bindings.add(new Binding(entity.getUUID(), entity.position(), entity.getYRot(), entity.getXRot(), false));
            }
        }
        if (leftStanding > 0) {
            LOGGER.info("[IPShipPortal] ship {} leaves {} player(s) standing next to it to go through on their own",
                    sub.getUniqueId(), leftStanding);
        }
        if (leftOnTrain > 0) {
            LOGGER.info("[IPShipPortal] ship {} leaves {} train carriage copy(ies) and rider(s) under it to Create",
                    sub.getUniqueId(), leftOnTrain);
        }

        // riders of vehicles on the ship are carried too, wherever the rider itself is
        for (Entity rider : level.getAllEntities()) {
            Entity vehicle = rider.getVehicle();
            if (vehicle == null) continue;
            // A vehicle counts as on the ship when either earlier sweep captured it.
            boolean vehicleOnShip = seen.contains(vehicle.getUUID());
            if (!vehicleOnShip && container != null) {
                // not captured yet: check whether the vehicle stands on this ship's plot
                try {
                    ChunkPos vehicleChunk = vehicle.chunkPosition();
                    vehicleOnShip = IPSableCompatHelper.isPlotSpaceChunk(vehicleChunk)
                            && container.getPlot(vehicleChunk) == plot;
                } catch (Throwable ignored) {
                }
            }
            // The vehicle and rider bindings are marked plot-space here wherever they stand;
            // targetFor ignores that flag and re-derives plot space from the recorded position.
            if (vehicleOnShip) {
                if (seen.add(vehicle.getUUID())) {
                    bindings.add(new Binding(vehicle.getUUID(), vehicle.position(),
                            vehicle.getYRot(), vehicle.getXRot(), true));
                }
                // Recorded for every rider of a vehicle on the ship, even when the rider was
                // already bound by an earlier sweep.
                seats.add(new SeatBinding(rider.getUUID(), vehicle.blockPosition()));
                if (seen.add(rider.getUUID())) {
                    bindings.add(new Binding(rider.getUUID(), rider.position(),
                            rider.getYRot(), rider.getXRot(), true));
                }
            }
        }

        // Runs after all sweeps so the mount test sees the final seen set; a UUID the level no
        // longer resolves gets neither a link nor a cooldown.
        for (Binding binding : bindings) {
            Entity entity = level.getEntity(binding.uuid());
            if (entity != null) {
                Entity vehicle = entity.getVehicle();
                // a vehicle in plot space belongs to a ship even if it was not captured
                boolean vehicleInPlotSpace = vehicle != null
                        && IPSableCompatHelper.isPlotSpacePosition(vehicle.getX(), vehicle.getZ());
                // A link is also kept when the vehicle sits anywhere in plot space, even on
                // another ship's plot, although that vehicle then has no binding of its own.
                if (vehicle != null && (seen.contains(vehicle.getUUID()) || vehicleInPlotSpace)) {
                    mounts.add(new MountLink(binding.uuid(), vehicle.getUUID()));
                }
                // 300 ticks, fifteen seconds at the normal 20 ticks per second.
                entity.setPortalCooldown(CARRIED_PORTAL_COOLDOWN_TICKS);
            }
        }
        // suppress the ragdoll guard for each carried player during the hop
        try {
            // The current tick is passed so the guard's suppression window starts now; any failure
            // here is swallowed and capture still returns its result.
            long nowTick = level.getServer().getTickCount();
            for (Binding binding : bindings) {
                if (level.getServer().getPlayerList().getPlayer(binding.uuid()) != null) {
                    IPShipRagdollGuard.suppressFor(binding.uuid(), nowTick);
                }
            }
        } catch (Throwable ignored) {
        }

        LOGGER.debug("[IPShipPortal] carrying {} entit(ies) and {} mount link(s) through the portal",
                bindings.size(), mounts.size());
        // subPos becomes subPosBefore, which replay subtracts from the post-hop position to get
        // the ship's movement.
        return new Captured(bindings, mounts, seats, subPos);
    }

    /** Teleports every captured entity into the destination level and queues the mounts to restore. */
    public static void replay(ServerLevel srcLevel, ServerLevel dstLevel, ServerSubLevel sub,
                              BlockPos shift, Captured captured, Vec3 velocity) {
        // the list only holds the players of the latest hop
        CARRIED_PLAYERS.clear();
        // The player list is cleared before this return, so takeCarriedPlayers yields nothing
        // after an empty hop.
        if (captured.isEmpty()) return;

        Vector3d subPosition = sub.logicalPose().position();
        Vec3 subPos = new Vec3(subPosition.x(), subPosition.y(), subPosition.z());
        // Example: before (100, 64, 200), after (5100, 64, -300) gives a delta of (5000, 0, -500),
        // so a hull entity recorded at (102, 66, 201) lands at (5102, 66, -299).
        Vec3 shipDelta = subPos.subtract(captured.subPosBefore());

        Replay replay = new Replay(dstLevel, sub, shift, velocity, subPos, shipDelta);
        // Every vehicle named in a link goes into the vehicles set, which carry uses to decide
        // whether to attempt a unit teleport.
        for (MountLink link : captured.mounts()) {
            replay.passengerToVehicle.put(link.passenger(), link.vehicle());
            replay.vehicles.add(link.vehicle());
        }
        // Each rider has one vehicle and so one seat; if a UUID appeared twice, the later entry
        // would win.
        for (SeatBinding seat : captured.seats()) {
            // destination-plot position of the seat
            replay.seatOf.put(seat.riderUuid(), seat.seatBlockPos().offset(shift));
        }

        // vehicles before passengers
        for (Binding binding : orderVehiclesFirst(captured.bindings(), replay)) {
            // Each binding is carried on its own, so one failure is logged and the remaining
            // entities are still moved.
            try {
                replay.carry(binding);
            } catch (Throwable t) {
                LOGGER.warn("[IPShipPortal] failed to carry entity {}: {}", binding.uuid(), t.toString());
            }
        }

        int queuedRemounts = 0;
        // A sit is queued for every seat record even when that rider vanished or failed to move;
        // tickPendingSits then spends its tries and drops it.
        for (SeatBinding seat : captured.seats()) {
            BlockPos seatPos = seat.seatBlockPos().offset(shift);
            // mobs already placed at their seat are re-seated on the next tick
            int delay = replay.mobsAtSeat.contains(seat.riderUuid()) ? 1 : REMOUNT_DELAY_TICKS;
            synchronized (PENDING_SITS) {
                PENDING_SITS.add(new PendingSit(seat.riderUuid(), seatPos, dstLevel.dimension(), delay, REMOUNT_ATTEMPTS));
            }
        }
        // Only links whose passenger was moved separately from its vehicle are queued as remounts.
        for (MountLink link : captured.mounts()) {
            if (replay.movedAsUnit.contains(link.vehicle()))
                // moved together with its vehicle, the mount is intact
                continue;
            // only remount when both sides were moved
            if (!replay.moved.containsKey(link.passenger()) || !replay.moved.containsKey(link.vehicle()))
                continue;
            // The counter is only used for the debug summary below.
            synchronized (PENDING_REMOUNTS) {
                PENDING_REMOUNTS.add(new PendingRemount(link.passenger(), link.vehicle(), dstLevel.dimension(),
                        REMOUNT_DELAY_TICKS, REMOUNT_ATTEMPTS));
                queuedRemounts++;
            }
        }
        LOGGER.debug("[IPShipPortal] carried {} entit(ies) into {} ({} vehicle unit(s), {} player(s), {} vanished, {} landed on deck, {} force-dismounted); queued {} re-seat(s), {} remount(s)",
                replay.moved.size(), dstLevel.dimension().location(), replay.movedAsUnit.size(), replay.playersMoved, replay.vanished, replay.landedOnDeck, replay.forceDismounted,
                captured.seats().size(), queuedRemounts);
    }

    /**
     * The portal's scaling, or 1.0 when the teleport does not change scale.
     */
    public static double scaleFactor(Portal portal) {
        // Example: scaling 2.0 with teleport-changes-scale off returns 1.0, leaving carried
        // players at their current size.
        return portal.hasScaling() && portal.isTeleportChangesScale() ? portal.getScaling() : 1.0;
    }

    /**
     * Scales a carried player by the given factor.
     */
    public static void scaleThrough(ServerPlayer player, double factor) {
        // An exact 1.0 skips both the scaling call and the log line.
        if (factor == 1.0) return;
        ScaleUtils.doScalingForEntity(player, factor);
        LOGGER.info("[IPShipPortal] {} scaled by {} through the portal (now {})",
                player.getGameProfile().getName(), String.format("%.3f", factor),
                String.format("%.3f", ScaleUtils.getIPortalScaling(player)));
    }

    /**
     * Returns the players carried by the last replay and empties the list.
     */
    public static List<ServerPlayer> takeCarriedPlayers() {
        // The returned list is an immutable copy, so clearing the shared list afterwards does not
        // affect the caller.
        List<ServerPlayer> players = List.copyOf(CARRIED_PLAYERS);
        CARRIED_PLAYERS.clear();
        return players;
    }

    /**
     * Non-passengers first, then passengers, so vehicles are moved before their riders.
     */
    private static List<Binding> orderVehiclesFirst(List<Binding> bindings, Replay replay) {
        // Both passes keep capture order. Example: [rider R on boat B, boat B, mob M] becomes [B,
        // M, R], so B's new position is known when R's target is chosen.
        ArrayList<Binding> ordered = new ArrayList<>();
        for (Binding binding : bindings) {
            if (!replay.passengerToVehicle.containsKey(binding.uuid())) ordered.add(binding);
        }
        for (Binding binding : bindings) {
            if (replay.passengerToVehicle.containsKey(binding.uuid())) ordered.add(binding);
        }
        return ordered;
    }

    /** Mutable carry state for one hop's replay. */
    private static final class Replay {
        final ServerLevel dstLevel;
        final ServerSubLevel sub;
        final BlockPos shift;
        final Vec3 velocity;
        final Vec3 subPos;
        final Vec3 shipDelta;
        /**
         * UUID to the entity instance returned by the teleport; targetFor reads it to place
         * passengers and replay reads it to decide remounts.
         */
        final HashMap<UUID, Entity> moved = new HashMap<>();
        /**
         * Vehicles teleported with their passengers aboard; carry skips those passengers and
         * replay queues no remount for them.
         */
        final LinkedHashSet<UUID> movedAsUnit = new LinkedHashSet<>();
        final HashMap<UUID, UUID> passengerToVehicle = new HashMap<>();
        final LinkedHashSet<UUID> vehicles = new LinkedHashSet<>();
        /**
         * Rider UUID to its seat block already shifted into destination-plot coordinates.
         */
        final HashMap<UUID, BlockPos> seatOf = new HashMap<>();
        /**
         * Non-player riders that targetFor placed at their seat; their re-seat is queued with a
         * delay of one tick instead of ten.
         */
        final LinkedHashSet<UUID> mobsAtSeat = new LinkedHashSet<>();
        /**
         * Counters used only in replay's debug summary.
         */
        int playersMoved;
        int vanished;
        int landedOnDeck;
        int forceDismounted;

        Replay(ServerLevel dstLevel, ServerSubLevel sub, BlockPos shift, Vec3 velocity,
               Vec3 subPos, Vec3 shipDelta) {
            this.dstLevel = dstLevel;
            this.sub = sub;
            this.shift = shift;
            this.velocity = velocity;
            this.subPos = subPos;
            this.shipDelta = shipDelta;
        }

        void carry(Binding binding) {
            // unit-carried already.
            UUID vehicleId = passengerToVehicle.get(binding.uuid());
            // A passenger of a vehicle moved as a unit is not counted or added to moved, because
            // it travelled with the vehicle.
            if (vehicleId != null && movedAsUnit.contains(vehicleId)) {
                ServerPlayer unitRider = dstLevel.getServer().getPlayerList().getPlayer(binding.uuid());
                if (unitRider != null) CARRIED_PLAYERS.add(unitRider);
                return;
            }

            // Looked up server-wide by UUID rather than in the source level.
            Entity entity = findEntity(dstLevel.getServer(), binding.uuid());
            if (entity == null) {
                vanished++;
                return; // no longer exists
            }

            // Computed before the unit check, so a vehicle moved as a unit uses the same target it
            // would get when moved alone.
            Vec3 target = targetFor(binding, entity, vehicleId);
            // a vehicle with passengers is moved together with them
            if (vehicles.contains(binding.uuid()) && !entity.getPassengers().isEmpty()) {
                Entity unit = ServerTeleportationManager.of(dstLevel.getServer())
                        .teleportVehicleAcrossDimensions(entity, dstLevel.dimension(), target);
                // A null result means the unit teleport failed, and the vehicle is then moved by
                // itself through the paths below.
                if (unit != null) {
                    movedAsUnit.add(binding.uuid());
                    moved.put(binding.uuid(), unit);
                    return;
                }
                LOGGER.warn("[IPShipPortal] vehicle unit teleport failed; falling back to per-entity");
            }

            if (entity instanceof ServerPlayer serverPlayer) {
                carryPlayer(binding, serverPlayer, target, vehicleId);
            } else {
                // The returned entity can differ from the one looked up, so rotation and velocity
                // are applied to, and stored for, the returned instance.
                Entity teleported = ServerTeleportationManager.teleportRegularEntityTo(entity, dstLevel.dimension(), target);
                if (teleported != null) {
                    teleported.setYRot(binding.yRot());
                    teleported.setXRot(binding.xRot());
                    // Every carried entity gets the same velocity that was passed to replay.
                    teleported.setDeltaMovement(velocity);
                    moved.put(binding.uuid(), teleported);
                } else {
                    LOGGER.warn("[IPShipPortal] teleportRegularEntityTo returned null for {}", entity.getType());
                }
            }
        }

        private Vec3 targetFor(Binding binding, Entity entity, UUID vehicleId) {
            // Binding.plotSpace is not read here; plot space is re-derived from the recorded x and
            // z.
            boolean plotSpace = IPSableCompatHelper.isPlotSpacePosition(binding.position().x, binding.position().z);
            Entity movedVehicle = vehicleId == null ? null : moved.get(vehicleId);
            BlockPos seat = seatOf.get(binding.uuid());
            // Checks run in this order, so a passenger of a vehicle moved on its own always lands
            // at the vehicle's new position, ahead of every seat or deck rule.
            if (movedVehicle != null) return movedVehicle.position();
            // seated non-player riders go to their seat in the ship's current pose
            if (vehicleId != null && seat != null && !(entity instanceof Player)) {
                mobsAtSeat.add(binding.uuid());
                // The seat block's centre is in destination-plot coordinates and is mapped into
                // the world through the ship's current pose.
                return sub.logicalPose().transformPosition(Vec3.atCenterOf(seat));
            }
            // other riders whose vehicle did not move land on the deck
            if (vehicleId != null) return subPos.add(0, 1.0, 0);
            // Players found in plot space are lifted onto the deck instead of being shifted into
            // the destination plot like other plot entities.
            if (plotSpace && entity instanceof Player) {
                landedOnDeck++;
                return subPos.add(0, 1.0, 0);
            }
            if (plotSpace) {
                // plot-space entities move by the plot shift
                return binding.position().add(shift.getX(), shift.getY(), shift.getZ());
            }
            // world entities keep their offset to the ship
            return binding.position().add(shipDelta);
        }

        private void carryPlayer(Binding binding, ServerPlayer player, Vec3 target, UUID vehicleId) {
            ServerTeleportationManager.of(player.server).forceTeleportPlayer(player, dstLevel.dimension(), target);
            player.setYRot(binding.yRot());
            player.setXRot(binding.xRot());
            player.setDeltaMovement(velocity);
            // Flags the entity so the server sends its changed motion to the client.
            player.hurtMarked = true;
            // retry once if the player did not change level
            if (player.level() != dstLevel) {
                LOGGER.warn("[IPShipPortal] player still in {} after forceTeleportPlayer; retrying",
                        player.level().dimension().location());
                ServerTeleportationManager.of(player.server).forceTeleportPlayer(player, dstLevel.dimension(), target, true);
            }
            // Counted and listed even if the retry also left the player in the old level.
            playersMoved++;
            CARRIED_PLAYERS.add(player);
            // The player is still recorded in moved, but because its vehicle is not, replay queues
            // no remount for this link.
            if (vehicleId != null && !moved.containsKey(vehicleId)) {
                // the vehicle was not moved: dismount the player
                player.stopRiding();
                forceDismounted++;
            }
            moved.put(binding.uuid(), player);
        }
    }

    /**
     * Finds an entity by UUID among the online players, then in every loaded level.
     */
    private static Entity findEntity(MinecraftServer server, UUID uuid) {
        // Online players are checked first, then each loaded level in turn; the first match wins.
        if (server == null) return null;
        ServerPlayer player = server.getPlayerList().getPlayer(uuid);
        if (player != null) return player;
        for (ServerLevel level : server.getAllLevels()) {
            Entity entity = level.getEntity(uuid);
            if (entity != null) return entity;
        }
        return null;
    }

    /**
     * Adds a region ticket for every plot chunk that holds a seated player.
     */
    private static void holdSeatedRiderChunks(MinecraftServer server) {
        try {
            // Only players riding something while in a plot-space chunk get a ticket; the method
            // is called every tick, so the ticket is renewed each tick.
            for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                if (!player.isPassenger()) continue;
                ChunkPos chunkPos = player.chunkPosition();
                if (!IPSableCompatHelper.isPlotSpaceChunk(chunkPos)) continue;
                ServerLevel level = player.serverLevel();
                // The level argument is 2 and the ticket's value is the chunk itself; the ticket
                // type was created with a lifespan of 200 ticks.
                level.getChunkSource().addRegionTicket(SEATED_RIDER_TICKET, chunkPos, 2, chunkPos);
                if (!seatTicketLogged) {
                    seatTicketLogged = true;
                    LOGGER.debug("[IPShipPortal] holding plot chunk {} resident while a rider is seated there", chunkPos);
                }
            }
        } catch (Throwable t) {
            // Any failure ends this tick's pass; only the first failure is ever logged.
            if (!seatTicketErrorLogged) {
                seatTicketErrorLogged = true;
                LOGGER.warn("[IPShipPortal] seated-rider chunk hold failed: {}", t.toString());
            }
        }
    }

    private static boolean isSeatChunkResident(ServerLevel level, BlockPos seatPos) {
        try {
            // Shifting right by 4 turns block coordinates into chunk coordinates, rounding down
            // for negatives: x = -17 gives chunk -2.
            return level.getChunkSource().hasChunk(seatPos.getX() >> 4, seatPos.getZ() >> 4);
        } catch (Throwable t) {
            return true; // cannot tell: assume resident
        }
    }

    /** Pending re-seat of a rider on the seat at {@code seatPos}. */
    private static final class PendingSit {
        final UUID rider;
        final BlockPos seatPos;
        final ResourceKey<Level> dim;
        /**
         * Ticks until the next try; decremented once per tick, and the try runs when it reaches
         * zero or below.
         */
        int delay;
        int attemptsLeft;
        /**
         * A separate budget from attemptsLeft, so waiting for the chunk never uses up seat
         * attempts; at 10 ticks apart that is roughly 400 ticks of waiting.
         */
        int chunkWaitsLeft = CHUNK_WAIT_ATTEMPTS;

        PendingSit(UUID rider, BlockPos seatPos, ResourceKey<Level> dim, int delay, int attemptsLeft) {
            this.rider = rider;
            this.seatPos = seatPos;
            this.dim = dim;
            this.delay = delay;
            this.attemptsLeft = attemptsLeft;
        }
    }

    /**
     * Queues a re-seat of the rider on the seat at {@code seatPos} in {@code dim}.
     */
    public static void queueSit(ResourceKey<Level> dim, BlockPos seatPos, UUID rider) {
        // Uses the standard 10-tick delay and 5 attempts.
        synchronized (PENDING_SITS) {
            PENDING_SITS.add(new PendingSit(rider, seatPos, dim, REMOUNT_DELAY_TICKS, REMOUNT_ATTEMPTS));
        }
    }

    /** Pending remount of a moved passenger on its moved vehicle. */
    private static final class PendingRemount {
        final UUID passenger;
        final UUID vehicle;
        final ResourceKey<Level> dim;
        int delay;
        int attemptsLeft;

        PendingRemount(UUID passenger, UUID vehicle, ResourceKey<Level> dim, int delay, int attemptsLeft) {
            this.passenger = passenger;
            this.vehicle = vehicle;
            this.dim = dim;
            this.delay = delay;
            this.attemptsLeft = attemptsLeft;
        }
    }

    /**
     * Per server tick: keeps seated riders' chunks loaded, then runs the due re-seats and remounts.
     */
    public static void tickPendingRemounts(MinecraftServer server) {
        // These run before the early return below, so chunk holds and re-seats are processed even
        // when no remount is queued.
        holdSeatedRiderChunks(server);
        tickPendingSits(server);

        ArrayList<PendingRemount> due;
        // Due entries are taken out under the lock and tried outside it, so a failed try can be
        // added back without holding the lock.
        synchronized (PENDING_REMOUNTS) {
            if (PENDING_REMOUNTS.isEmpty()) return;
            due = new ArrayList<>();
            Iterator<PendingRemount> iterator = PENDING_REMOUNTS.iterator();
            while (iterator.hasNext()) {
                PendingRemount pending = iterator.next();
                // Pre-decrement: a delay of 10 is due on the tenth call and a delay of 1 on the
                // very next call.
                if (--pending.delay <= 0) {
                    due.add(pending);
                    iterator.remove();
                }
            }
        }

        for (PendingRemount pending : due) {
            try {
                Entity passenger = findEntity(server, pending.passenger);
                Entity vehicle = findEntity(server, pending.vehicle);
                boolean mounted = false;
                // A missing, dead or other-level passenger or vehicle counts as a failed try
                // rather than dropping the entry at once.
                if (passenger != null && vehicle != null && passenger.isAlive() && vehicle.isAlive()
                        && passenger.level() == vehicle.level()) {
                    // forced mount
                    mounted = passenger.startRiding(vehicle, true);
                }
                if (mounted) {
                    LOGGER.debug("[IPShipPortal] re-seated {}", pending.passenger);
                    continue;
                }
                // With 5 attempts the mount is tried at most five times, 10 ticks apart: 5 becomes
                // 4 after the first failure, and it gives up when 1 becomes 0.
                if (--pending.attemptsLeft > 0) {
                    pending.delay = REMOUNT_DELAY_TICKS;
                    synchronized (PENDING_REMOUNTS) {
                        PENDING_REMOUNTS.add(pending);
                    }
                } else {
                    LOGGER.debug("[IPShipPortal] gave up re-seating {}; left standing (better than a stuck seat)",
                            pending.passenger);
                }
            } catch (Throwable t) {
                // An exception drops this entry without a retry.
                LOGGER.warn("[IPShipPortal] re-seat error: {}", t.toString());
            }
        }
    }

    private static void tickPendingSits(MinecraftServer server) {
        ArrayList<PendingSit> due;
        synchronized (PENDING_SITS) {
            if (PENDING_SITS.isEmpty()) return;
            due = new ArrayList<>();
            Iterator<PendingSit> iterator = PENDING_SITS.iterator();
            while (iterator.hasNext()) {
                PendingSit pending = iterator.next();
                if (--pending.delay <= 0) {
                    due.add(pending);
                    iterator.remove();
                }
            }
        }
        for (PendingSit pending : due) {
            try {
                // The level is looked up on every try, so a level that is not loaded counts as a
                // failed try.
                ServerLevel level = server.getLevel(pending.dim);
                Entity rider = findEntity(server, pending.rider);
                boolean seated = false;
                // A rider that is already a passenger, dead or missing also counts as a failed try
                // and is dropped after its attempts run out.
                if (level != null && rider != null && rider.isAlive() && !rider.isPassenger()) {
                    // wait, a bounded number of times, for the seat's chunk to be loaded
                    if (!isSeatChunkResident(level, pending.seatPos)) {
                        // From 40 the entry is re-queued 39 times; on the fortieth check that
                        // finds the chunk missing it is dropped.
                        if (--pending.chunkWaitsLeft > 0) {
                            pending.delay = REMOUNT_DELAY_TICKS;
                            synchronized (PENDING_SITS) {
                                PENDING_SITS.add(pending);
                            }
                            continue;
                        }
                        LOGGER.debug("[IPShipPortal] plot chunk for seat {} never became resident; left rider standing on the deck",
                                pending.seatPos);
                        // Dropped at once, without spending the remaining seat attempts.
                        continue;
                    }
                    // The destination level and seat block go to the Create compat layer, which
                    // does the actual seating.
                    seated = IPShipCreateCompat.sitDown(level, pending.seatPos, rider);
                }
                if (seated) {
                    LOGGER.debug("[IPShipPortal] re-seated {} on {}", pending.rider, pending.seatPos);
                    continue;
                }
                // Same budget as remounts: at most five seat attempts, 10 ticks apart.
                if (--pending.attemptsLeft > 0) {
                    pending.delay = REMOUNT_DELAY_TICKS;
                    synchronized (PENDING_SITS) {
                        PENDING_SITS.add(pending);
                    }
                } else {
                    LOGGER.debug("[IPShipPortal] could not re-seat {} on {}; left standing on the deck", pending.rider, pending.seatPos);
                }
            } catch (Throwable t) {
                // An exception drops this entry without a retry.
                LOGGER.warn("[IPShipPortal] re-seat error: {}", t.toString());
            }
        }
    }
}
