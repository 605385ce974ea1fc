/*
 * Mirrors a Create elevator car past a chain of portals so the car appears to travel through them.
 * On the server, each pulley tick rescans the shaft every SCAN_TICKS, stores the chain on the
 * pulley, and sends it to every client. It then links the floor columns on each side of each
 * portal, and creates, places or removes one far copy per portal index, keyed by pulley position
 * and index in SERVER_COPIES. Seated riders are moved between the car and its copies. The client
 * tick only places copies registered in CLIENT_COPIES. A copy's lastPush must be renewed each
 * server tick, or onFarCopyTicked discards it after STALE_TICKS. The static mirroring flag stops
 * linked columns from feeding updates back into each other.
 */
package velretix.imm_ptl.core.compat.create_integration;

import com.mojang.logging.LogUtils;
import com.simibubi.create.AllBlocks;
import com.simibubi.create.AllEntityTypes;
import com.simibubi.create.api.contraption.storage.item.MountedItemStorage;
import com.simibubi.create.content.contraptions.AbstractContraptionEntity;
import com.simibubi.create.content.contraptions.AssemblyException;
import com.simibubi.create.content.contraptions.Contraption;
import com.simibubi.create.content.contraptions.ControlledContraptionEntity;
import com.simibubi.create.content.contraptions.elevator.ElevatorColumn;
import com.simibubi.create.content.contraptions.elevator.ElevatorContactBlock;
import com.simibubi.create.content.contraptions.elevator.ElevatorContactBlockEntity;
import com.simibubi.create.content.contraptions.elevator.ElevatorContraption;
import com.simibubi.create.content.contraptions.elevator.ElevatorFloorListPacket;
import com.simibubi.create.content.contraptions.elevator.ElevatorPulleyBlockEntity;
import com.simibubi.create.content.contraptions.sync.ContraptionSeatMappingPacket;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.BiConsumer;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;

import net.createmod.catnip.data.Couple;
import net.createmod.catnip.data.IntAttached;
import net.createmod.catnip.platform.CatnipServices;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetPassengersPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

import velretix.imm_ptl.core.compat.mixin_create.IPControlledContraptionAccessor;
import velretix.imm_ptl.core.compat.mixin_create.IPElevatorColumnAccessor;
import velretix.imm_ptl.core.compat.mixin_create.IPElevatorContraptionAccessor;
import velretix.imm_ptl.core.compat.mixin_create.IPLinearActuatorAccessor;
import velretix.imm_ptl.core.ducks.IEServerPlayerEntity;
import velretix.imm_ptl.core.network.PacketRedirection;
import velretix.imm_ptl.core.render.IPPortalVisibility;
import velretix.imm_ptl.core.teleportation.ServerTeleportationManager;
import velretix.q_misc_util.api.McRemoteProcedureCall;

/**
 * Runs Create elevators through portals.
 * <p>
 * A pulley whose shaft runs into portals keeps the chain of those portals. The
 * server mirrors its car past each portal as a {@link ControlledContraptionEntity far copy},
 * placed where the car lies in the far level's frame, hands seated riders between
 * the car and its copies, and links the floor columns on both sides of each portal.
 * <p>
 * Debugging: the trace logs a pulley's car and first far copy once per second,
 * behind {@code -Dip_aeronautics.debug.elevatorTrace}.
 */
public final class IPElevatorPortals {
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Server ticks between shaft rescans. A pulley whose ip$lastScan is still negative (the state
     * firstScan tests for) passes the check on its first tick, because now minus a negative value
     * is at least SCAN_TICKS.
     */
    private static final int SCAN_TICKS = 10;
    /** A far copy that its car has not placed for this long is removed. */
    private static final int STALE_TICKS = 40;
    /** How long a column link lasts without being renewed. */
    private static final int LINK_TICKS = 40;

    /**
     * Tolerance used when comparing box edges with plane heights, so that a car or entity just
     * touching a plane still counts as being on its own side.
     */
    private static final double EPS = 1.0e-4;

    /**
     * Read once when the class loads, so turning the trace on or off needs a restart.
     */
    private static final boolean TRACE = Boolean.getBoolean("ip_aeronautics.debug.elevatorTrace");

    /**
     * Names one far copy: the pulley's position and the index of its portal in the chain, with 0
     * for the first portal below the pulley. Lookups go by record equality, so any BlockPos equal
     * to the stored immutable one finds the entry.
     */
    record CopyKey(BlockPos pulley, int index) {
    }

    /** Server: the far copy past each portal to watch over, by pulley and by index. */
    private static final Map<ResourceKey<Level>, Map<CopyKey, ControlledContraptionEntity>>
            SERVER_COPIES = new HashMap<>();
    /** Client: the far copy past each portal to display, by pulley and by index. */
    private static final Map<ResourceKey<Level>, Map<CopyKey, ControlledContraptionEntity>>
            CLIENT_COPIES = new HashMap<>();

    /** How far beyond a plane a copy is kept, at rest and per block per tick of speed. */
    private static final double COPY_LEAD = 2.0;
    /**
     * Multiplied by the car's per-tick vertical speed, which tickServer caps at 2, so the lead
     * runs from 2 blocks at rest up to 2 + 8 * 2 = 18 blocks.
     */
    private static final double COPY_LEAD_TICKS = 8.0;

    /**
     * Static members only; never instantiated.
     */
    private IPElevatorPortals() {
    }

    /**
     * Runs each tick of an elevator pulley.
     */
    public static void tick(ElevatorPulleyBlockEntity pulley) {
        Level level = pulley.getLevel();
        if (level == null) {
            return;
        }
        // The server resolves the shaft and owns the copies. Any other level is treated as the
        // client, which only places copies the server already sent.
        if (level instanceof ServerLevel sl) {
            tickServer(sl, pulley);
        } else {
            tickClient(level, pulley);
        }
    }

    // --- Server: resolve the shaft, mirror the car as far copies ---

    private static void tickServer(ServerLevel level, ElevatorPulleyBlockEntity pulley) {
        // Works only because every pulley block entity also implements IPElevatorPulley. Otherwise
        // this cast throws.
        IPElevatorPulley ext = (IPElevatorPulley) pulley;
        BlockPos pulleyPos = pulley.getBlockPos();
        AbstractContraptionEntity entity = pulley.movedContraption;
        // Every stored tick in this class (lastScan, lastPush, link expiry, client crossings) uses
        // this one clock. Differences therefore stay valid across levels whose own game times
        // differ.
        long now = level.getServer().getTickCount(); // server tickCount, never level game time

        // Here the saved chain is left in place, unlike the stopped case below. The shaft
        // therefore survives while the car entity is briefly missing.
        if (pulley.running && entity == null) {
            // A running pulley without its car keeps no copies.
            removeCopies(level, pulleyPos, "its car is not there");
            return;
        }

        // Besides filtering, the pattern binds contraption, which the trace, link and floor code
        // below rely on.
        if (!pulley.running || entity == null || !entity.isAlive()
            || !(entity.getContraption() instanceof ElevatorContraption contraption)) {
            // Stopped, or not an elevator car: drop the shaft and its copies.
            if (!ext.ip$chain().isEmpty()) {
                ext.ip$setChain(List.of());
                pulley.sendData();
                sendShaft(level, pulleyPos, List.of());
                if (entity != null && entity.isAlive()) {
                    IPElevatorFrames.refreshCollider(entity);
                }
            }
            IPElevatorShaftLoading.forget(level, pulleyPos);
            removeCopies(level, pulleyPos, "the elevator stopped");
            return;
        }

        // Scans run at most once per SCAN_TICKS. Between scans the stored chain is reused as is.
        if (now - ext.ip$lastScan() >= SCAN_TICKS) {
            boolean firstScan = ext.ip$lastScan() < 0;
            ext.ip$setLastScan(now);

            // The scan is handed the car's bounding box, so the chain found depends on where the
            // car currently sits.
            List<IPElevatorShaft> found = IPElevatorShaft.findChain(level, pulleyPos, entity.getBoundingBox());
            // lastRejections is a static field filled by the findChain call just above, so it must
            // be read right away, before another pulley scans.
            if (!IPElevatorShaft.lastRejections.isEmpty()) {
                String signature = IPElevatorShaft.lastRejections;
                // Map.put returns the previously logged signature. A rejection is logged only when
                // it differs from the last one logged for this pulley, so identical rescans stay
                // quiet.
                if (!signature.equals(REJECTIONS.put(pulleyPos.immutable(), signature))) {
                    LOGGER.info("[IPElevator] pulley {} in {}: {}; turned down {}",
                        pulleyPos.toShortString(), level.dimension().location(),
                        found.isEmpty() ? "no shaft" : "the shaft ends after " + found.size() + " portal(s)",
                        signature);
                }
            }
            // Right after loading, wait a while for the portals of the saved
            // shaft before giving up on them.
            long loadedFor = now - LOADED_AT.computeIfAbsent(pulley, p -> now);
            // Only a shorter result is held back during the grace period. An equal or longer chain
            // is accepted at once.
            if (found.size() < ext.ip$chain().size() && loadedFor < LOAD_GRACE_TICKS) {
                if (firstScan) {
                    LOGGER.info("[IPElevator] pulley {} in {}: waiting for the portals of its saved shaft to load"
                            + " (found {} of {})",
                        pulleyPos.toShortString(), level.dimension().location(),
                        found.size(), ext.ip$chain().size());
                }
                // Sets lastScan so the very next tick scans again: (now + 1) - (now - 10 + 1) =
                // 10, which meets SCAN_TICKS.
                ext.ip$setLastScan(now - SCAN_TICKS + 1);
                // Keeps the loading helper working from the saved chain, so the far portals it is
                // waiting for can come into range.
                IPElevatorShaftLoading.update(level, pulleyPos, ext.ip$chain());
                return;
            }
            // Log the shaft once, and whenever it changes
            if ((!found.isEmpty() && SHAFT_LOGGED.add(pulley)) || !found.equals(ext.ip$chain())) {
                LOGGER.info("[IPElevator] pulley {} in {}: {}",
                    pulleyPos.toShortString(), level.dimension().location(),
                    found.isEmpty() ? "no shaft through a portal" : "shaft through " + describe(found));
            }
            // A changed chain is stored, sent with the block entity data and by remote call, and
            // the car's collider is refreshed so collisions follow the new planes.
            if (!found.equals(ext.ip$chain())) {
                var previous = ext.ip$chain();
                boolean hadShaft = !previous.isEmpty();
                ext.ip$setChain(found);
                pulley.sendData();
                sendShaft(level, pulleyPos, found);
                IPElevatorFrames.refreshCollider(entity);
                // Copies only exist where a shaft did. With no previous shaft there is nothing to
                // realign.
                if (hadShaft) {
                    // A changed shaft means copies are misaligned,
                    // thus remove them all; they come back as the car moves.
                    removeCopies(level, pulleyPos, "its shaft changed");
                }
            }
            if (found.isEmpty()) {
                IPElevatorShaftLoading.forget(level, pulleyPos);
            } else {
                IPElevatorShaftLoading.update(level, pulleyPos, found);
            }
        }
        // Read after the scan so it reflects any chain just stored this tick.
        List<IPElevatorShaft> chain = ext.ip$chain();
        if (!chain.isEmpty()) {
            // Registers the pulley for whyNotMoved, which is also the only place these entries are
            // pruned.
            SHAFT_PULLEYS.computeIfAbsent(level.dimension(),
                k -> new HashSet<>()).add(pulleyPos.immutable());
        }
        // Resend now and then for clients that missed it
        if (!chain.isEmpty() && now % SHAFT_RESEND_TICKS == 0) {
            sendShaft(level, pulleyPos, chain);
        }

        // Once every 20 server ticks. Only copy index 0 is reported.
        if (TRACE && now % 20 == 0) {
            ControlledContraptionEntity c = copyOf(SERVER_COPIES, level.dimension(), pulleyPos, 0, ofServer(level));
            LOGGER.info("[IPElevatorTrace] pulley {} car y {} minY {} portals {} copy {} offset {} floors {}",
                pulleyPos.toShortString(), entity.getY(), entity.getBoundingBox().minY, chain.size(),
                c == null ? "none" : c.getId() + " y " + c.getY(), pulley.offset,
                contraption.namesList.stream().map(
                    f -> f.getFirst() + "=" + f.getSecond().getFirst()).toList());
        }
        // Reached when the scan found no portals, or when a grace period ended with none.
        if (chain.isEmpty()) {
            removeCopies(level, pulleyPos, "no shaft");
            return;
        }
        // Link the floor columns along the shaft
        link(level, contraption.getGlobalColumn(), chain, now);
        // Copies are kept a little beyond each plane, more at speed
        double speed = entity.tickCount < 3 ? 0.0 : Math.min(2.0, Math.abs(entity.getY() - entity.yo));
        double lead = COPY_LEAD + COPY_LEAD_TICKS * speed;
        AABB carBox = entity.getBoundingBox();
        // Slot i holds the copy placed past portal i this tick, or null. handOverRiders only moves
        // riders into non-null slots.
        ControlledContraptionEntity[] alive = new ControlledContraptionEntity[chain.size()];

        for (int i = 0; i < chain.size(); i++) {
            IPElevatorShaft portal = chain.get(i);
            // Copy i covers the stretch between plane i and the next portal's plane, which lies
            // lower. The last copy has no bottom, so negative infinity never removes it from
            // below.
            double farBottomY = i + 1 < chain.size() ? chain.get(i + 1).planeY() : Double.NEGATIVE_INFINITY;
            ServerLevel far = level.getServer().getLevel(portal.farDim());
            ControlledContraptionEntity copy = copyOf(SERVER_COPIES, level.dimension(), pulleyPos, i, ofServer(level));
            // An existing copy gets one more block of margin.
            double knownPlaneFar = (copy != null) ? 1.0 : 0.0;
            if (far == null) {
                removeCopy(level, pulleyPos, i, "its level is not there");
            } else if (carBox.minY >= portal.planeY() + lead + knownPlaneFar) {
                removeCopy(level, pulleyPos, i, "the car is above its plane");
            } else if (carBox.maxY <= farBottomY - lead - knownPlaneFar) {
                removeCopy(level, pulleyPos, i, "the car is past the next plane");
            } else {
                // Making a copy needs the far chunk at the car's mapped position to be loaded.
                // Otherwise this index is skipped, and retried next tick.
                if (copy == null) {
                    // Only make a copy where the far side is loaded.
                    Vec3 farHome = portal.entityToFar(entity.position());
                    if (!far.isLoaded(BlockPos.containing(farHome))) {
                        continue;
                    }
                    // A null result leaves alive[i] null and records nothing, so creation is
                    // simply tried again next tick.
                    copy = makeCopy(level, far, pulley, entity, i, portal, farBottomY);
                    if (copy == null) {
                        continue;
                    }
                }
                // Placing and renewing lastPush every tick is what keeps onFarCopyTicked from
                // discarding the copy as stale.
                place(entity, copy, portal);
                ((IPElevatorFarCopy) copy).ip$setLastPush(now);
                alive[i] = copy;
            }
        }
        // Runs after every copy has been placed this tick, so riders are moved to up-to-date
        // positions.
        handOverRiders(entity, chain, alive);
    }

    /**
     * Builds the one-line shaft description used by the log, with each portal's plane, far level,
     * shift and any turn in degrees.
     */
    private static String describe(List<IPElevatorShaft> chain) {
        StringBuilder sb = new StringBuilder();
        for (IPElevatorShaft p : chain) {
            sb.append(sb.isEmpty() ? "" : ", then ")
                .append("portal ").append(p.portalId())
                .append(" at y ").append(p.planeY())
                .append(" into ").append(p.farDim().location())
                .append(" (shift ").append(p.shift().toShortString())
                .append(p.turns() == 0 ? "" : ", turned " + (90 * p.turns()) + " degrees")
                .append(')');
        }
        return sb.toString();
    }

    /** Server tick when each pulley was first ticked. */
    private static final Map<ElevatorPulleyBlockEntity, Long> LOADED_AT = new WeakHashMap<>();
    /**
     * 200 server ticks during which a shorter shaft than the saved one is not accepted.
     */
    private static final int LOAD_GRACE_TICKS = 200;
    /** Pulleys whose shaft has been logged. */
    private static final Set<ElevatorPulleyBlockEntity> SHAFT_LOGGED =
        Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * Last rejection signature logged per pulley position. Nothing in this class ever removes
     * entries.
     */
    private static final Map<BlockPos, String> REJECTIONS = new HashMap<>();
    /** Pulleys that have had a shaft, by level. */
    private static final Map<ResourceKey<Level>, Set<BlockPos>> SHAFT_PULLEYS = new HashMap<>();
    /**
     * Shaft resend period, in server ticks.
     */
    private static final int SHAFT_RESEND_TICKS = 40;

    /**
     * Prefix of the client-side method names for McRemoteProcedureCall. Callers append the method
     * name, as sendShaft does with "setShaft".
     */
    private static final String CLIENT =
        "velretix.imm_ptl.core.compat.create_integration.IPElevatorPortalsClient.RemoteCallables.";

    /**
     * Why blocks may not be moved now: a pulley whose car is partly through a
     * portal refuses to have its moved blocks taken away.
     *
     * @return the reason to show, or null when nothing stands in the way
     */
    @Nullable
    public static Component whyNotMoved(ServerLevel level, Predicate<BlockPos> moved) {
        // Only pulleys registered by tickServer in this level are checked. A level with none
        // returns at once.
        Set<BlockPos> pulleys = SHAFT_PULLEYS.get(level.dimension());
        if (pulleys == null) {
            return null;
        }
        // Iterates a snapshot because stale positions are removed from the live set inside the
        // loop.
        for (BlockPos pos : List.copyOf(pulleys)) {
            if (!level.isLoaded(pos) || !(level.getBlockEntity(pos) instanceof ElevatorPulleyBlockEntity pulley)
                || ((IPElevatorPulley) pulley).ip$shaft() == null) {
                // No longer a pulley with a shaft
                pulleys.remove(pos);
                continue;
            }
            IPElevatorShaft shaft = ((IPElevatorPulley) pulley).ip$shaft();
            AbstractContraptionEntity home = pulley.movedContraption;
            // Refuses only when the car's bottom is more than EPS below its shaft's first plane
            // and the predicate reports the pulley's own position as moved.
            if (pulley.running && home != null && home.getBoundingBox().minY < shaft.planeY() - EPS
                && moved.test(pos)) {
                LOGGER.info("[IPElevator] pulley {} in {}: its blocks may not move now, its car is partly through a portal",
                    pos.toShortString(), level.dimension().location());
                return Component.literal("An elevator's car is partly through a portal: bring it to a floor on the pulley's side first");
            }
        }
        return null;
    }

    /**
     * Clients receive an empty compound to clear a shaft, so they can tell clearing apart from a
     * chain.
     */
    private static void sendShaft(ServerLevel level, BlockPos pulleyPos, List<IPElevatorShaft> chain) {
        // An empty shaft is sent as an empty compound.
        CompoundTag tag = chain.isEmpty() ? new CompoundTag() : IPElevatorShaft.writeChain(chain);
        // Sent to every player on the server, not just those in this level, so a client sees
        // shafts whose portals lead into its own level.
        for (ServerPlayer sp : level.getServer().getPlayerList().getPlayers()) {
            McRemoteProcedureCall.tellClientToInvoke(sp, CLIENT + "setShaft", level.dimension(), pulleyPos, tag);
        }
    }

    /** Server tick when each seated player last crossed a plane on their client. */
    private static final Map<UUID, Integer> CLIENT_CROSSED = new HashMap<>();
    /** Height above a seat block of a seated rider's head. */
    private static final double SEAT_HEAD = 1.2;

    /** Hands seated riders to the car or copy that their head is in. */
    private static void handOverRiders(AbstractContraptionEntity home, List<IPElevatorShaft> chain,
                                       ControlledContraptionEntity[] copies) {
        // Index -1 stands for the home car. Indexes 0 and up are the copies in alive, so one loop
        // walks home, then each copy, down the shaft.
        Contraption hc = home.getContraption();
        if (hc == null) {
            return;
        }
        List<BlockPos> seats = hc.getSeats();
        for (int i = -1; i < chain.size(); i++) {
            AbstractContraptionEntity from = i < 0 ? home : copies[i];
            if (from == null || from.getPassengers().isEmpty() || from.getContraption() == null) {
                continue;
            }
            IPElevatorShaft wall = i < 0 ? null : chain.get(i);
            // A rider is handed on at the planes, past a margin, so that it
            // does not flip back and forth.
            double top = wall == null ? Double.POSITIVE_INFINITY : wall.planeY();
            double bottom = i + 1 < chain.size() ? chain.get(i + 1).planeY() : Double.NEGATIVE_INFINITY;
            // Iterates a snapshot because moveRider removes the rider from this passenger list.
            for (Entity rider : List.copyOf(from.getPassengers())) {
                Integer seat = from.getContraption().getSeatMapping().get(rider.getUUID());
                // The seat index must exist in the home car's seat list, since copies carry the
                // same seats.
                if (seat == null || seat >= seats.size()) {
                    continue;
                }
                boolean player = rider instanceof ServerPlayer;
                // For CLIENT_CROSSING_TICKS after an accepted client crossing, the server does not
                // move that player itself. This keeps it from fighting the client's own move.
                if (player && crossedOnClientLately((ServerPlayer) rider)) {
                    // Their client has just moved them itself.
                    continue;
                }
                // Eye (player) or head height, in the pulley's frame.
                double headY = (player ? eyeY(from, rider, seats.get(seat))
                        : headY(from, seats.get(seat))) - (wall == null ? 0 : wall.shift().getY());
                // Players get a wider margin than other riders.
                double margin = player ? PLAYER_MARGIN : SEAT_MARGIN;
                // Example: home car, first plane 64, a player's eye at 63.4. 63.4 < 64 - 0.5, so
                // to = 0. At 63.6 it stays. Moving down is only possible when bottom is finite, so
                // to never reaches chain.size().
                int to = headY < bottom - margin ? i + 1 : headY > top + margin ? i - 1 : i;
                // A missing copy at the destination leaves the rider where it is, to be retried on
                // a later tick.
                AbstractContraptionEntity toContraption = to == i ? null
                    : to < 0 ? home : copies[to];
                if (toContraption == null || !(toContraption.level() instanceof ServerLevel toLevel)) {
                    continue;
                }
                IPElevatorShaft toWall = to < 0 ? null : chain.get(to);
                moveRider(rider, from, toContraption, toLevel, seat,
                    p -> {
                        Vec3 pulleyFrame = wall == null ? p : wall.fromFar(p);
                        return toWall == null ? pulleyFrame : toWall.toFar(pulleyFrame);
                    }, false);
            }
        }
    }

    /**
     * The seat block's centre, raised by SEAT_HEAD, turned into level coordinates with partial
     * tick 1.
     */
    private static double headY(AbstractContraptionEntity contraption, BlockPos seat) {
        Vec3 g = contraption.toGlobalVector(new Vec3(seat.getX() + 0.5, seat.getY() + SEAT_HEAD,
                seat.getZ() + 0.5), 1.0F);
        return g.y;
    }

    /** Where this rider's eyes are in {@code contraption}'s frame: their seated position, lifted to their eyes. */
    static double eyeY(AbstractContraptionEntity contraption, Entity rider, BlockPos seat) {
        Vec3 p = contraption.getPassengerPosition(rider, 1.0F);
        // Falls back to the seat-based head height when the contraption gives no passenger
        // position for this rider.
        return p == null ? headY(contraption, seat) : p.y + rider.getEyeHeight();
    }

    /**
     * Moves {@code rider} from {@code from}'s seat {@code seat} to the same seat
     * in {@code to}, whose level is {@code toLevel}. Returns true if the rider
     * was moved.
     *
     * <p>{@code map} gives the new position in the target car's frame.
     * {@code clientMoved} is set when the player's client already moved them:
     * the seat must be free, and the server's seating follows.
     */
    private static boolean moveRider(Entity rider, AbstractContraptionEntity from,
                                     AbstractContraptionEntity to, ServerLevel toLevel, int seat,
                                     UnaryOperator<Vec3> map, boolean clientMoved) {
        // A rider the source contraption cannot place is not moved.
        Vec3 inCar = from.getPassengerPosition(rider, 1.0F);
        if (inCar == null) {
            return false;
        }
        // Converted by IPElevatorFrames.toWorld for the destination level, so a destination frame
        // that is not the plain level frame is allowed for.
        Vec3 dest = IPElevatorFrames.toWorld(toLevel, map.apply(inCar));
        // Client-moved path: the client already shows the player in the new car, so the server
        // only brings its seating and position into line.
        if (clientMoved && rider instanceof ServerPlayer sp) {
            Contraption toContraption = to.getContraption();
            // Refused if another passenger is mapped to the same seat. The caller reports this as
            // a taken seat.
            if (toContraption == null || seatTaken(to, sp, seat)) {
                return false;
            }
            ((IEServerPlayerEntity) sp).ip_stopRidingWithoutTeleportRequest();
            // The destination is raised by the player's eye height before the teleport.
            ServerTeleportationManager.of(sp.server).teleportPlayer(
                sp, toLevel.dimension(), dest.add(0, sp.getEyeHeight(), 0));
            // The seat mapping goes in before the ride starts.
            Map<UUID, Integer> mapping = new HashMap<>(toContraption.getSeatMapping());
            // Copied into a new map, then set, so the change goes through setSeatMapping.
            mapping.put(sp.getUUID(), seat);
            toContraption.setSeatMapping(mapping);
            ((IEServerPlayerEntity) sp).ip_startRidingWithoutTeleportRequest(to);
            // Trackers of the destination car need the new mapping to seat the player there.
            CatnipServices.NETWORK.sendToClientsTrackingEntity(to,
                new ContraptionSeatMappingPacket(to.getId(), toContraption.getSeatMapping()));
            LOGGER.info("[IPElevator] seated {} crossed from {} {} to {} {} (seat {}) on their client",
                sp.getName().getString(),
                from.level().dimension().location(), from.getId(),
                to.level().dimension().location(), to.getId(), seat);
            return true;
        }
        // Server-driven path: dismount, move across levels, then seat again.
        rider.stopRiding();
        Entity moved = rider;
        if (rider instanceof ServerPlayer sp) {
            if (!IPCreateRiderTeleport.teleport(sp, from, toLevel, dest.x, dest.y, dest.z)) {
                return false;
            }
        } else {
            // The general teleport can return a different entity instance after changing levels.
            // That returned entity is the one seated.
            moved = ServerTeleportationManager.teleportEntityGeneral(
                rider, dest, toLevel);
            if (moved == null) {
                return false;
            }
        }
        // The rider keeps the same seat index in the destination car or copy.
        to.addSittingPassenger(moved, seat);
        LOGGER.info("[IPElevator] seated {} handed from {} {} to {} {} (seat {})",
            moved.getName().getString(),
            from.level().dimension().location(), from.getId(),
            to.level().dimension().location(), to.getId(), seat);
        return true;
    }

    private static boolean crossedOnClientLately(ServerPlayer player) {
        Integer tick = CLIENT_CROSSED.get(player.getUUID());
        if (tick == null) {
            return false;
        }
        // Taken for at most CLIENT_CROSSING_TICKS (20). A recorded tick ahead of the current one
        // does not count, so an entry left from a reset clock is dropped.
        if (player.server.getTickCount() - tick <= CLIENT_CROSSING_TICKS && player.server.getTickCount() >= tick) {
            return true;
        }
        CLIENT_CROSSED.remove(player.getUUID());
        return false;
    }

    private static boolean seatTaken(AbstractContraptionEntity contraption, Entity self, int seat) {
        for (Entity e : contraption.getPassengers()) {
            Integer s = contraption.getContraption().getSeatMapping().get(e.getUUID());
            // The player itself never counts as occupying the seat.
            if (e != self && s != null && s == seat) {
                return true;
            }
        }
        return false;
    }

    private static final double SEAT_MARGIN = 0.05;
    private static final double PLAYER_MARGIN = 0.5;
    /** How long after a client crossing the server leaves that player to their client. */
    private static final int CLIENT_CROSSING_TICKS = 20;
    /** How far from the plane a player's eyes may be for a client crossing to be taken. */
    private static final double CLIENT_CROSSING_RANGE = 4.0;

    /** The client's car ({@code index} -1) or far copy of a pulley. */
    @Nullable
    static AbstractContraptionEntity clientCopy(Level homeLevel, BlockPos pulley, int index) {
        // Index -1 means the home car, read from the client's pulley block entity. Other indexes
        // come from CLIENT_COPIES, keeping only entries that IPElevatorPortalsClient.isLive
        // accepts.
        if (index < 0) {
            return homeLevel.getBlockEntity(pulley) instanceof ElevatorPulleyBlockEntity be
                ? be.movedContraption : null;
        }
        return copyOf(CLIENT_COPIES, homeLevel.dimension(), pulley, index, IPElevatorPortalsClient::isLive);
    }

    /** A seated player's client moved them from one car or copy of a pulley to the next. */
    static void onClientSeatedCrossing(ServerPlayer player, ResourceKey<Level> homeDim, BlockPos pulleyPos,
                                       int fromIndex, int toIndex) {
        ServerLevel home = player.server.getLevel(homeDim);
        // An accepted crossing has already moved the player on the server. Recording the tick
        // keeps handOverRiders out of the way.
        String refused = clientCrossingRefused(player, home, pulleyPos, fromIndex, toIndex);
        if (refused == null) {
            CLIENT_CROSSED.put(player.getUUID(), player.server.getTickCount());
            return;
        }
        // The entity the client claimed to move into, when it exists on the server, is passed to
        // the correcting teleport below.
        AbstractContraptionEntity clientVehicle = home != null
            && home.getBlockEntity(pulleyPos) instanceof ElevatorPulleyBlockEntity pulley
            ? toIndex < 0 ? pulley.movedContraption
            : copyOf(SERVER_COPIES, home.dimension(), pulleyPos, toIndex, ofServer(home))
            : null;
        LOGGER.info("[IPElevator] seated {} crossed from copy {} to {} of pulley {} on their client, refused: {}",
            player.getName().getString(), fromIndex, toIndex, pulleyPos.toShortString(), refused);
        // Put the player back where the server has them
        if (player.getVehicle() instanceof AbstractContraptionEntity vehicle) {
            IPCreateRiderTeleport.teleport(player, clientVehicle, (ServerLevel) vehicle.level(), player.getX(),
                player.getY(), player.getZ());
            PacketRedirection.sendRedirectedMessage(player, vehicle.level().dimension(),
                new ClientboundSetPassengersPacket(vehicle));
            if (vehicle.getContraption() != null) {
                CatnipServices.NETWORK.sendToClient(player,
                    new ContraptionSeatMappingPacket(vehicle.getId(), vehicle.getContraption().getSeatMapping()));
            }
        } else {
            IPCreateRiderTeleport.teleport(player, clientVehicle, player.serverLevel(), player.getX(), player.getY(),
                player.getZ());
        }
    }

    /** Why a client crossing is not taken, or null when the player was moved. */
    @Nullable
    private static String clientCrossingRefused(ServerPlayer player, @Nullable ServerLevel home, BlockPos pulleyPos,
                                                int fromIndex, int toIndex) {
        // Checks run in this order, and the first failure's reason is returned.
        if (home == null || !home.isLoaded(pulleyPos)
            || !(home.getBlockEntity(pulleyPos) instanceof ElevatorPulleyBlockEntity pulley)) {
            return "no pulley there";
        }
        List<IPElevatorShaft> chain = ((IPElevatorPulley) pulley).ip$chain();
        // Only neighbours within -1 to chain.size() - 1 are allowed. For example, -1 to 0, or 1 to
        // 0.
        if (Math.abs(toIndex - fromIndex) != 1 || Math.min(fromIndex, toIndex) < -1
            || Math.max(fromIndex, toIndex) >= chain.size()) {
            return "not neighbours in a shaft of " + chain.size() + " portals";
        }
        AbstractContraptionEntity from = fromIndex < 0 ? pulley.movedContraption
            : copyOf(SERVER_COPIES, home.dimension(), pulleyPos, fromIndex, ofServer(home));
        AbstractContraptionEntity to = toIndex < 0 ? pulley.movedContraption
            : copyOf(SERVER_COPIES, home.dimension(), pulleyPos, toIndex, ofServer(home));
        if (from == null || to == null || !(to.level() instanceof ServerLevel toLevel)
            || from.getContraption() == null) {
            return "no copy " + (from == null ? fromIndex : toIndex) + " here";
        }
        // Already seated in the target, for example when the server moved them first, so nothing
        // more is done.
        if (player.getVehicle() == to) {
            return null;
        }
        if (player.getVehicle() != from) {
            return "sits on " + (player.getVehicle() == null ? "nothing"
                : String.valueOf(player.getVehicle().getId())) + " here, not " + from.getId();
        }
        Integer seat = from.getContraption().getSeatMapping().get(player.getUUID());
        if (seat == null || seat >= from.getContraption().getSeats().size()) {
            return "no seat";
        }
        IPElevatorShaft fromShaft = fromIndex < 0 ? null : chain.get(fromIndex);
        IPElevatorShaft toShaft = toIndex < 0 ? null : chain.get(toIndex);
        double eye = eyeY(from, player, from.getContraption().getSeats().get(seat))
            - (fromShaft == null ? 0 : fromShaft.shift().getY());
        // Copy i lies below plane i, so the plane between two neighbours has the larger index. For
        // example, -1 to 0 uses plane 0, and 1 to 2 uses plane 2.
        double plane = chain.get(Math.max(fromIndex, toIndex)).planeY();
        // The eye must be within 4 blocks of that plane, measured in the pulley's frame.
        if (Math.abs(eye - plane) > CLIENT_CROSSING_RANGE) {
            return "eyes " + String.format(Locale.ROOT, "%.2f", eye - plane) + " from the plane here";
        }
        // Same mapping as handOverRiders, but with clientMoved set, so the seat is checked and the
        // player is not dismounted through a teleport request.
        boolean moved = moveRider(player, from, to, toLevel, seat, p -> {
            Vec3 pulleyFrame = fromShaft == null ? p : fromShaft.fromFar(p);
            return toShaft == null ? pulleyFrame : toShaft.toFar(pulleyFrame);
        }, true);
        return moved ? null : "the seat there is taken";
    }

    // --- Client: place the far copies the server sent ---

    private static void tickClient(Level level, ElevatorPulleyBlockEntity pulley) {
        // Tracked before the early return, so the client helper sees pulleys without copies too.
        IPElevatorPortalsClient.track(pulley);
        AbstractContraptionEntity entity = pulley.movedContraption;
        Map<CopyKey, ControlledContraptionEntity> copies = CLIENT_COPIES.get(level.dimension());
        if (((IPElevatorPulley) pulley).ip$chain().isEmpty() || entity == null
            || copies == null || copies.isEmpty()) {
            return;
        }
        // Iterates a snapshot because copyOf drops dead entries from this map.
        for (var e : List.copyOf(copies.entrySet())) {
            if (!e.getKey().pulley().equals(pulley.getBlockPos())) {
                continue;
            }
            ControlledContraptionEntity copy = copyOf(CLIENT_COPIES, level.dimension(), e.getKey().pulley(),
                e.getKey().index(), IPElevatorPortalsClient::isLive);
            // Only entries that are live and carry far-copy info are placed.
            IPElevatorFarCopy.FarInfo info = copy == null ? null : farInfo(copy);
            if (info == null) {
                continue;
            }
            IPElevatorShaft portal = info.shaft();
            place(entity, copy, portal);
            IPElevatorPortalsClient.ensureFarVisual(copy);
            // keep the portal drawn while its copy is shown
            IPPortalVisibility.keepDrawn(portal.portalId(), 250L);
            if (entity.getContraption() instanceof ElevatorContraption contraption
                && copy.getContraption() instanceof ElevatorContraption farContraption) {
                // Shifts the car's client target height by the portal's y shift, so the copy heads
                // for the same floor in its own level.
                farContraption.setClientYTarget(contraption.clientYTarget + portal.shift().getY());
            }
        }
    }

    // --- Shared: place the far copy at the car's position in the copy's frame ---

    private static void place(AbstractContraptionEntity entity, ControlledContraptionEntity copy,
                              IPElevatorShaft portal) {
        // Maps both the current and the previous car position through the portal. The copy then
        // moves between them as the car did.
        Vec3 target = portal.entityToFar(entity.position());
        Vec3 prev = portal.entityToFar(new Vec3(entity.xo, entity.yo, entity.zo));
        ((IPElevatorFarCopy) copy).ip$setTargets(target, prev);
        applyTargets(copy);
        // The car's motion is turned by the portal before being given to the copy.
        copy.setContraptionMotion(portal.turn(entity.getDeltaMovement()));
        if (entity.getContraption() instanceof ElevatorContraption contraption
            && copy.getContraption() instanceof ElevatorContraption farContraption) {
            // Copies the arrived state so the copy shows the same arrival as the car.
            farContraption.arrived = contraption.arrived;
        }
    }

    /**
     * Applies the far copy's targets to its position and its previous
     * positions, and turns it like its portal.
     */
    public static void applyTargets(AbstractContraptionEntity copy) {
        IPElevatorFarCopy fc = (IPElevatorFarCopy) copy;
        Vec3 target = fc.ip$target();
        Vec3 prev = fc.ip$prevTarget();
        // Nothing happens until targets have been set once.
        if (target == null || prev == null) {
            return;
        }
        // The position is set first and the previous coordinates afterwards, so both xo and xOld
        // end up at the previous target. The copy then interpolates the same step the car took.
        copy.setPos(target.x, target.y, target.z);
        turnLikeItsPortal(copy);
        copy.xo = prev.x;
        copy.yo = prev.y;
        copy.zo = prev.z;
        copy.xOld = prev.x;
        copy.yOld = prev.y;
        copy.zOld = prev.z;
    }

    /** Turns a far copy about Y by its portal's turn. */
    private static void turnLikeItsPortal(AbstractContraptionEntity copy) {
        IPElevatorFarCopy.FarInfo info = farInfo(copy);
        // Unturned portals leave the copy's rotation alone.
        if (info == null || info.shaft().turns() == 0) {
            return;
        }
        if (copy instanceof ControlledContraptionEntity controlled) {
            float yaw = info.shaft().createAngle();
            if (controlled.getRotationAxis() != Direction.Axis.Y) {
                controlled.setRotationAxis(Direction.Axis.Y);
            }
            // Setting the previous angle to the same yaw keeps the copy from visibly turning
            // between frames.
            controlled.setAngle(yaw);
            ((IPControlledContraptionAccessor) controlled).ip_setPrevAngle(yaw);
        }
    }

    /** Runs each tick of a far copy: keeps it at its targets, and removes it once its car stops placing it. */
    public static void onFarCopyTicked(AbstractContraptionEntity entity) {
        // Runs before anything else each tick, pinning the copy to its targets.
        applyTargets(entity);
        // Only the server discards copies. Example: last pushed at tick 1000, removed on the first
        // tick after 1040.
        if (entity.level() instanceof ServerLevel level && level.getServer().getTickCount()
                - ((IPElevatorFarCopy) entity).ip$lastPush() > STALE_TICKS) {
            LOGGER.info("[IPElevator] far copy {} in {}: its car no longer places it, removed",
                entity.getId(), level.dimension().location());
            entity.discard();
        }
    }

    // --- Making the copy ---

    @Nullable
    private static ControlledContraptionEntity makeCopy(ServerLevel home, ServerLevel far,
                                                        ElevatorPulleyBlockEntity pulley, AbstractContraptionEntity entity,
                                                        int index, IPElevatorShaft portal, double farBottomY) {
        // The copy starts from the car's saved data, with its UUID and controller link dropped, so
        // it is a separate entity.
        CompoundTag tag = new CompoundTag();
        entity.saveWithoutId(tag);
        tag.remove("UUID");
        tag.remove("ControllerRelative");
        tag.remove("Passengers"); // riders are handed over separately
        ControlledContraptionEntity copy =
            AllEntityTypes.CONTROLLED_CONTRAPTION.create(far);
        if (copy == null) {
            return null;
        }
        // If the new entity or either contraption is missing, the copy is not made. tickServer
        // retries on a later tick.
        copy.load(tag);
        Contraption farPart = copy.getContraption();
        if (farPart == null || entity.getContraption() == null) {
            return null;
        }
        // The anchor is moved into the far level through the portal.
        farPart.anchor = portal.blockToFar(entity.getContraption().anchor);
        // Seat mappings are cleared because riders only arrive through moveRider.
        farPart.getSeatMapping().clear();
        if (farPart instanceof ElevatorContraption far2
            && entity.getContraption() instanceof ElevatorContraption homeContraption) {
            // The far column is stored as an offset from the far anchor, and the contact height
            // range is moved by the portal's y shift.
            ElevatorColumn.ColumnCoords farColumn = farColumn(homeContraption.getGlobalColumn(), portal);
            ((IPElevatorContraptionAccessor) far2).ip_setColumn(new ElevatorColumn.ColumnCoords(
                farColumn.x() - farPart.anchor.getX(), farColumn.z() - farPart.anchor.getZ(), farColumn.side()));
            far2.maxContactY += portal.shift().getY();
            far2.minContactY += portal.shift().getY();
        }
        ((IPElevatorFarCopy) copy).ip$setFarInfo(
            new IPElevatorFarCopy.FarInfo(home.dimension(), pulley.getBlockPos(), index, portal, farBottomY));
        Vec3 targetWorld = portal.entityToFar(entity.position());
        copy.setPos(targetWorld.x, targetWorld.y, targetWorld.z);
        turnLikeItsPortal(copy);
        ((IPElevatorFarCopy) copy).ip$setLastPush(home.getServer().getTickCount());
        // Registered in SERVER_COPIES only when the far level accepted the entity.
        if (!far.addFreshEntity(copy)) {
            return null;
        }
        SERVER_COPIES.computeIfAbsent(home.dimension(), k -> new HashMap<>())
            .put(new CopyKey(pulley.getBlockPos().immutable(), index), copy);
        // The portal is logged as index + 1, counting from 1.
        LOGGER.info("[IPElevator] pulley {} in {}: far copy {} of car {} past portal {} of {} made in {} at {}",
            pulley.getBlockPos().toShortString(), home.dimension().location(),
            copy.getId(), entity.getId(), index + 1, ((IPElevatorPulley) pulley).ip$chain().size(),
            far.dimension().location(), targetWorld);
        return copy;
    }

    @Nullable
    private static ControlledContraptionEntity copyOf(
        Map<ResourceKey<Level>, Map<CopyKey, ControlledContraptionEntity>> store,
        ResourceKey<Level> home, BlockPos pulley, int index, Predicate<Entity> live) {
        // Looks up a copy and prunes it from the store when it has been removed or fails the live
        // test. Callers therefore see only usable copies.
        Map<CopyKey, ControlledContraptionEntity> copies = store.get(home);
        CopyKey key = new CopyKey(pulley, index);
        ControlledContraptionEntity copy = copies == null ? null : copies.get(key);
        if (copy == null) {
            return null;
        }
        if (copy.isRemoved() || !live.test(copy)) {
            copies.remove(key);
            return null;
        }
        return copy;
    }

    /** A copy is live on the server of {@code home}. */
    private static Predicate<Entity> ofServer(ServerLevel home) {
        // Static stores outlive a server instance. Comparing server instances makes copies left by
        // an earlier server count as dead.
        return c -> c.getServer() == home.getServer();
    }

    private static void removeCopy(ServerLevel home, BlockPos pulleyPos, int index, String reason) {
        ResourceKey<Level> homeDim = home.dimension();
        Map<CopyKey, ControlledContraptionEntity> copies = SERVER_COPIES.get(homeDim);
        // The entry is removed first. The entity is discarded only if it is still in the world and
        // belongs to this server.
        ControlledContraptionEntity copy = copies == null ? null : copies.remove(new CopyKey(pulleyPos, index));
        if (copy != null && !copy.isRemoved() && ofServer(home).test(copy)) {
            LOGGER.info("[IPElevator] pulley {} in {}: far copy {} past portal {} removed ({})",
                pulleyPos.toShortString(), homeDim.location(), copy.getId(), index + 1, reason);
            copy.discard();
        }
    }

    private static void removeCopies(ServerLevel home, BlockPos pulleyPos, String reason) {
        Map<CopyKey, ControlledContraptionEntity> copies = SERVER_COPIES.get(home.dimension());
        if (copies == null || copies.isEmpty()) {
            return;
        }
        // Iterates a snapshot of keys because removeCopy changes the map.
        for (CopyKey key : List.copyOf(copies.keySet())) {
            if (key.pulley().equals(pulleyPos)) {
                removeCopy(home, pulleyPos, key.index(), reason);
            }
        }
    }

    /** The per-home copy store that the client mirror reads. */
    static Map<ResourceKey<Level>, Map<CopyKey, ControlledContraptionEntity>> clientCopies() {
        return CLIENT_COPIES;
    }

    static void placeFrom(AbstractContraptionEntity entity, ControlledContraptionEntity copy,
                          IPElevatorShaft portal) {
        // Sets targets and position like place, without the motion or arrived state.
        IPElevatorFarCopy fc = (IPElevatorFarCopy) copy;
        fc.ip$setTargets(portal.entityToFar(entity.position()),
            portal.entityToFar(new Vec3(entity.xo, entity.yo, entity.zo)));
        applyTargets(copy);
    }

    public static void onClientFarCopy(ControlledContraptionEntity copy, IPElevatorFarCopy.FarInfo info) {
        // Registers the client's copy, makes sure client ticks are listened to, and asks the
        // server for the copy's floor list.
        CLIENT_COPIES.computeIfAbsent(info.homeDim(), k -> new HashMap<>())
            .put(new CopyKey(info.pulleyPos(), info.index()), copy);
        IPElevatorPortalsClient.listenToTicks();
        CatnipServices.NETWORK.sendToServer(new ElevatorFloorListPacket.RequestFloorList(copy));
    }

    /**
     * Debug: clicks the pulley at the block {@code pos} stands for.
     *
     * @return whether a pulley was clicked
     */
    public static boolean debugClick(ServerLevel level, BlockPos pos) {
        // IPElevatorFrames.blockAt resolves the block that pos stands for.
        BlockPos pulleyPos = IPElevatorFrames.blockAt(level, pos);
        if (!(level.getBlockEntity(pulleyPos) instanceof ElevatorPulleyBlockEntity pulley)) {
            return false;
        }
        pulley.clicked();
        return true;
    }

    /**
     * Debug: calls the car of the pulley at {@code pos} to floor number {@code floor}
     * of its floor list.
     *
     * @return a line describing the floor called, or null when there is no such pulley or floor
     */
    @Nullable
    public static String debugTarget(ServerLevel level, BlockPos pos, int floor) {
        BlockPos pulleyPos = IPElevatorFrames.blockAt(level, pos);
        // floor indexes namesList, whose entries hold a y and a pair of names. Any missing piece
        // or out-of-range index returns null.
        if (!(level.getBlockEntity(pulleyPos) instanceof ElevatorPulleyBlockEntity pulley)
            || pulley.movedContraption == null
            || !(pulley.movedContraption.getContraption() instanceof ElevatorContraption contraption)
            || floor < 0 || floor >= contraption.namesList.size()) {
            return null;
        }
        // Example: floor 2 of a list with floors at y 0, 8 and 16 calls y 16.
        int y = contraption.namesList.get(floor).getFirst();
        callFloor(level, pulley, contraption, y);
        return "pulley " + pulleyPos.toShortString() + ": floor " + floor + " ("
            + contraption.namesList.get(floor).getSecond().getFirst() + ") at y " + y
            + " of " + contraption.namesList.size();
    }

    /**
     * A player picked the floor at {@code farY} on an elevator car or far copy with a shaft.
     *
     * @param entity the car or copy clicked
     * @param farY   the floor's y in the clicked entity's level
     * @return whether the click was taken here
     */
    public static boolean onTargetFloor(ServerLevel clickLevel, Entity entity, int farY, Entity player) {
        // A false return leaves the click to its normal handling. Any true return means the click
        // was consumed here, even when nothing was called.
        if (!(entity instanceof AbstractContraptionEntity contraptionEntity)
            || !(contraptionEntity.getContraption() instanceof ElevatorContraption)) {
            return false;
        }
        IPElevatorFarCopy.FarInfo info = farInfo(contraptionEntity);
        ServerLevel homeLevel;
        ElevatorPulleyBlockEntity pulley;
        int homeY;
        if (info != null) {
            homeLevel = clickLevel.getServer().getLevel(info.homeDim());
            pulley = homeLevel == null || !homeLevel.isLoaded(info.pulleyPos())
                || !(homeLevel.getBlockEntity(info.pulleyPos()) instanceof ElevatorPulleyBlockEntity be)
                ? null : be;
            // Far floors sit at home y plus the portal's y shift. Example: shift 200 and farY 264
            // give homeY 64.
            homeY = farY - info.shaft().shift().getY();
        } else if (homeShaft(contraptionEntity) != null) {
            homeLevel = clickLevel;
            pulley = (ElevatorPulleyBlockEntity) clickLevel.getBlockEntity(
                ((IPControlledContraptionAccessor) contraptionEntity).ip_getControllerPos());
            homeY = farY;
        } else {
            return false;
        }
        // A player more than 50 blocks from the clicked entity, or a pulley without an elevator
        // car, consumes the click without calling.
        if (pulley == null || homeLevel == null
            || IPElevatorFrames.distanceSqr(clickLevel, contraptionEntity.position(), player.position()) > 50 * 50
            || pulley.movedContraption == null
            || !(pulley.movedContraption.getContraption() instanceof ElevatorContraption contraption)) {
            return true;
        }
        if (contraption.isTargetUnreachable(homeY)) {
            return true;
        }
        callFloor(homeLevel, pulley, contraption, homeY);
        return true;
    }

    /**
     * Calls the car to the floor at the home level's {@code homeY}, wherever it lies on
     * the shaft: home contact first, then along the chain.
     */
    private static void callFloor(ServerLevel homeLevel, ElevatorPulleyBlockEntity pulley,
                                  ElevatorContraption contraption, int homeY) {
        // The home column is checked first. Otherwise portals are tried in chain order, and the
        // first column holding a contact at the shifted height is called.
        ElevatorColumn homeColumn = ElevatorColumn.get(homeLevel, contraption.getGlobalColumn());
        if (homeColumn != null && ((IPElevatorColumnAccessor) homeColumn).ip_getContacts().contains(homeY)) {
            call(homeColumn, homeLevel, homeColumn.contactAt(homeY));
            return;
        }
        for (IPElevatorShaft portal : ((IPElevatorPulley) pulley).ip$chain()) {
            ServerLevel far = homeLevel.getServer().getLevel(portal.farDim());
            ElevatorColumn farColumn = far == null ? null
                : ElevatorColumn.get(far, farColumn(contraption.getGlobalColumn(), portal));
            // Example: homeY 64 with a portal shift of -100 looks for a far contact at y -36.
            int farY = homeY + portal.shift().getY();
            if (farColumn != null && ((IPElevatorColumnAccessor) farColumn).ip_getContacts().contains(farY)) {
                call(farColumn, far, farColumn.contactAt(farY));
                return;
            }
        }
    }

    /**
     * Only a contact block is called. Any other block at that position is ignored.
     */
    private static void call(ElevatorColumn column, Level level, BlockPos contact) {
        BlockState state = level.getBlockState(contact);
        if (state.getBlock() instanceof ElevatorContactBlock block) {
            block.callToContactAndUpdate(column, state, level, contact, false);
        }
    }

    /**
     * Activates the contact of a floor that lies past a portal, in the far level.
     *
     * @return true when the floor lies below the shaft's first plane, so the
     * far side handles it
     */
    public static boolean triggerFarContact(ElevatorPulleyBlockEntity pulley,
                                            ElevatorContraption contraption, int homeY) {
        List<IPElevatorShaft> chain = ((IPElevatorPulley) pulley).ip$chain();
        int contactY = homeY + contraption.getContactYOffset();
        // Floors at or above the first plane are left to the caller (false), as is a client-side
        // pulley.
        if (chain.isEmpty() || contactY >= chain.get(0).planeY()
            || !(pulley.getLevel() instanceof ServerLevel level)) {
            return false;
        }
        // The lowest portal whose plane is above the contact
        IPElevatorShaft portal = chain.get(0);
        // Planes drop along the chain, so the last portal whose plane is still above the contact
        // wins. Example: planes 64 and 0, contact 10: portal 0. Contact -5: portal 1.
        for (IPElevatorShaft next : chain) {
            if (contactY < next.planeY()) {
                portal = next;
            }
        }
        ServerLevel far = level.getServer().getLevel(portal.farDim());
        // From here on true is returned even if nothing was activated, so the caller does not
        // handle the floor itself.
        if (far == null) {
            return true;
        }
        ElevatorColumn.ColumnCoords c = farColumn(contraption.getGlobalColumn(), portal);
        BlockPos contact = new BlockPos(c.x(),
            contactY + portal.shift().getY(), c.z());
        if (!far.isLoaded(contact)) {
            return true;
        }
        BlockState state = far.getBlockState(contact);
        // A contact that is already powering is not triggered again.
        if (AllBlocks.ELEVATOR_CONTACT.has(state)
            && !state.getValue(ElevatorContactBlock.POWERING)) {
            ElevatorContactBlock block = (ElevatorContactBlock) AllBlocks.ELEVATOR_CONTACT.get();
            block.withBlockEntityDo(far, contact, be -> be.activateBlock = true);
            block.scheduleActivation(far, contact);
        }
        return true;
    }

    /** The far copy info of an entity, or null when it is not a far copy. */
    public static IPElevatorFarCopy.@Nullable FarInfo farInfo(Entity entity) {
        return entity instanceof IPElevatorFarCopy copy ? copy.ip$farInfo() : null;
    }

    // --- Planes: which side of a portal each car half keeps ---

    /**
     * The shaft of a home elevator car, read from its pulley; null for far
     * copies and cars without a shaft.
     */
    public static @Nullable IPElevatorShaft homeShaft(AbstractContraptionEntity entity) {
        // A car without a controller accessor, a far copy, or a non-elevator contraption has no
        // home shaft.
        if (!(entity instanceof IPControlledContraptionAccessor access)
            || farInfo(entity) != null
            || !(entity.getContraption() instanceof ElevatorContraption)) {
            return null;
        }
        BlockPos controller = access.ip_getControllerPos();
        // Also null when the controller is unloaded or its pulley now drives another entity.
        if (controller == null || !entity.level().isLoaded(controller)
            || !(entity.level().getBlockEntity(controller)
            instanceof ElevatorPulleyBlockEntity pulley)
            || pulley.movedContraption != entity) {
            return null;
        }
        return ((IPElevatorPulley) pulley).ip$shaft();
    }

    /**
     * The side of a plane that an elevator car half keeps: above or below {@code planeY}.
     */
    public record Keep(double planeY, boolean above) {
        /**
         * A value exactly on the plane is kept on both sides.
         */
        public boolean keeps(double y) {
            return above ? y >= planeY : y <= planeY;
        }
    }

    public static @Nullable Keep keep(Entity entity) {
        IPElevatorFarCopy.FarInfo info = farInfo(entity);
        if (info != null) {
            AABB box = entity.getBoundingBox();
            // A copy keeps the side above its bottom plane only while its box dips below that
            // plane and its top is not above the far plane. Otherwise it keeps below the far
            // plane.
            if (info.hasBottom() && box.minY < info.farBottomPlaneY()
                && box.maxY <= info.shaft().farPlaneY()) {
                return new Keep(info.farBottomPlaneY(), true);
            }
            return new Keep(info.shaft().farPlaneY(), false);
        }
        if (entity instanceof AbstractContraptionEntity contraption) {
            IPElevatorShaft portal = homeShaft(contraption);
            // A home car keeps above its plane only once its bottom has passed below it. Example:
            // plane 64, minY 60 gives Keep(64, above).
            return portal == null || contraption.getBoundingBox().minY >= portal.planeY()
                ? null : new Keep(portal.planeY(), true);
        }
        return null;
    }

    /**
     * Is this block of an elevator car half on the far side of the plane it keeps?
     */
    public static boolean isPastPlane(AbstractContraptionEntity entity, BlockPos pos) {
        Keep keep = keep(entity);
        if (keep == null) {
            return false;
        }
        // The block's centre
        double y = pos.getY() + 0.5;
        return keep.above() ? y <= keep.planeY() : y >= keep.planeY();
    }

    /**
     * Should this elevator car half not collide with {@code other}?
     *
     * <p>Yes while the other is entirely on its plane's far side.
     */
    public static boolean skipsCollision(AbstractContraptionEntity contraption, Entity other) {
        IPElevatorFarCopy.FarInfo info = farInfo(contraption);
        IPElevatorShaft portal = info != null ? null : homeShaft(contraption);
        if (info == null && portal == null) {
            return false;
        }
        // IPElevatorFrames.frameYRange gives the other box's lowest and highest y in this
        // contraption's frame.
        double[] y = IPElevatorFrames.frameYRange(contraption, other.getBoundingBox());
        if (info != null) {
            // A copy ignores what lies entirely above its far plane, or entirely below its bottom
            // plane when it has one. EPS lets boxes that touch a plane count as past it.
            return y[0] >= info.shaft().farPlaneY() - EPS
                || (info.hasBottom() && y[1] <= info.farBottomPlaneY() + EPS);
        }
        // A home car ignores only what lies entirely below its plane.
        return y[1] <= portal.planeY() + EPS;
    }

    /** Is this a far copy? */
    public static boolean isFarCopy(Object contraption) {
        return contraption instanceof Entity entity && farInfo(entity) != null;
    }

    /** Is this an elevator car half on a ship, with a shaft, that gets no collider? */
    public static boolean hasNoCollider(Object contraption) {
        // True only for a car or copy on a ship that belongs to a shaft.
        return contraption instanceof AbstractContraptionEntity entity
            && IPElevatorFrames.isOnShip(entity)
            && (farInfo(entity) != null || homeShaft(entity) != null);
    }

    /**
     * The player clicked the storage at {@code localPos} in a far copy: opens
     * the home car's storage at the same place.
     *
     * @return whether the click opened the storage
     */
    public static boolean openCarStorage(AbstractContraptionEntity copy, ServerPlayer player,
                                         BlockPos localPos) {
        IPElevatorFarCopy.FarInfo info = farInfo(copy);
        ServerLevel homeLevel = info == null ? null : player.server.getLevel(info.homeDim());
        if (homeLevel == null || !homeLevel.isLoaded(info.pulleyPos())
            || !(homeLevel.getBlockEntity(info.pulleyPos()) instanceof ElevatorPulleyBlockEntity pulley)
            || pulley.movedContraption == null || pulley.movedContraption.getContraption() == null
            || copy.getContraption() == null) {
            return false;
        }
        // The storage comes from the home car at localPos, but the block info comes from the copy.
        // Items therefore live in one place while the clicked copy supplies the block data.
        MountedItemStorage store = pulley.movedContraption.getContraption().getStorage()
            .getAllItemStorages().get(localPos);
        StructureTemplate.StructureBlockInfo blockInfo = copy.getContraption().getBlocks().get(localPos);
        return store != null && blockInfo != null
            && store.handleInteraction(player, copy.getContraption(), blockInfo);
    }

    /**
     * Should the pulley refuse to stop? It does while its car is partly
     * through a portal, and tells why.
     */
    public static boolean refusesStop(ElevatorPulleyBlockEntity pulley) {
        IPElevatorShaft shaft = ((IPElevatorPulley) pulley).ip$shaft();
        AbstractContraptionEntity entity = pulley.movedContraption;
        // The car's bottom must be more than EPS below the plane before stopping is refused.
        if (pulley.running && shaft != null && entity != null
            && entity.getBoundingBox().minY < shaft.planeY() - EPS) {
            ((IPLinearActuatorAccessor) pulley).ip_setLastException(new AssemblyException(
                Component.literal("The car is partly through a portal: bring it to a floor"
                    + " on the pulley's side to stop it")));
            // Sending block entity data lets clients show the reason just set.
            pulley.sendData();
            return true;
        }
        return false;
    }

    // --- Linked floor columns ---

    static ElevatorColumn.ColumnCoords farColumn(ElevatorColumn.ColumnCoords home, IPElevatorShaft portal) {
        // Only x and z are mapped, taken at y 0. The column's side is turned by the same portal.
        BlockPos far = portal.blockToFar(new BlockPos(home.x(), 0, home.z()));
        return new ElevatorColumn.ColumnCoords(far.getX(), far.getZ(), portal.directionToFar(home.side()));
    }

    /** A column linked along a shaft, with its y shift from the home column. */
    public record Member(ServerLevel level, ElevatorColumn.ColumnCoords coords, int dy, boolean home) {
    }

    /**
     * The other members of a column's linked group, with dy measured from this column, and the
     * server tick after which the link lapses.
     */
    public record Link(List<Member> others, long until) {
    }

    /**
     * Weak keys let entries go away once a level is no longer referenced.
     */
    private static final Map<LevelAccessor, Map<ElevatorColumn.ColumnCoords, Link>>
        LINKS = new WeakHashMap<>();

    /**
     * The contacts each home column was last numbered with, to renumber when they change.
     */
    private static final Map<LevelAccessor, Map<ElevatorColumn.ColumnCoords, List<String>>>
        NUMBERED_WITH = new WeakHashMap<>();

    /** Set while linked columns are being updated, so they do not mirror back. */
    private static boolean mirroring;

    private static void link(ServerLevel home, ElevatorColumn.ColumnCoords column,
                             List<IPElevatorShaft> chain, long now) {
        List<Member> members = new ArrayList<>();
        // The home column always comes first with dy 0. mergedNames, the log's subList(1, …) and
        // the home flag all rely on that.
        members.add(new Member(home, column, 0, true));
        for (IPElevatorShaft portal : chain) {
            ServerLevel far = home.getServer().getLevel(portal.farDim());
            Member member = far == null ? null
                : new Member(far, farColumn(column, portal), portal.shift().getY(), false);
            // A far column reached by more than one portal is added only once.
            if (member != null && members.stream().noneMatch(m ->
                m.level() == member.level() && m.coords().equals(member.coords()))) {
                members.add(member);
            }
        }
        boolean formed = false;
        for (Member m : members) {
            List<Member> others = new ArrayList<>();
            for (Member n : members) {
                if (n != m) {
                    // dy is measured from the member itself. Example: home 0, far A +200, far B
                    // -50. A sees home at -200 and B at -250.
                    others.add(new Member(n.level(), n.coords(), n.dy() - m.dy(), n.home()));
                }
            }
            Map<ElevatorColumn.ColumnCoords, Link> level =
                LINKS.computeIfAbsent(m.level(), k -> new HashMap<>());
            Link old = level.get(m.coords());
            // A new, expired or changed link counts as formed; a renewal does not.
            formed |= old == null || old.until() < now
                || !old.others().equals(others);
            level.put(m.coords(), new Link(List.copyOf(others), now + LINK_TICKS));
        }
        if (formed) {
            // Far columns are gathered again and every column's names version is bumped, so their
            // floor lists rebuild with the new link.
            mirroring = true;
            try {
                for (Member m : members) {
                    if (!m.home()) {
                        ElevatorColumn farColumn = ElevatorColumn.getOrCreate(m.level(), m.coords());
                        farColumn.gatherAll();
                        farColumn.namesListVersion++;
                    }
                }
                ElevatorColumn homeColumn = ElevatorColumn.get(home, column);
                if (homeColumn != null) {
                    homeColumn.namesListVersion++;
                }
            } finally {
                mirroring = false;
            }
        }
        // A sorted list of all contact locations across the group. A change in it, such as a
        // contact added or removed, triggers renumbering.
        List<String> numbered = new ArrayList<>();
        for (Member m : members) {
            ElevatorColumn c = ElevatorColumn.get(m.level(), m.coords());
            if (c == null) {
                continue;
            }
            for (BlockPos contact : c.getContacts()) {
                if (m.level().getBlockEntity(contact) instanceof ElevatorContactBlockEntity) {
                    numbered.add(m.level().dimension().location() + " " + contact.toShortString());
                }
            }
        }
        Collections.sort(numbered);
        // put returns the previous list for this column, so the comparison and the update happen
        // in one step.
        boolean grew = !numbered.equals(NUMBERED_WITH
            .computeIfAbsent(home, k -> new HashMap<>()).put(column, numbered));
        if (!formed && !grew) {
            return;
        }
        ElevatorColumn homeColumn = ElevatorColumn.get(home, column);
        if (homeColumn != null) {
            // Renumbers the whole group only when a link formed or the contacts changed.
            initNamesMerged(homeColumn);
        }
        // The link is logged only when it forms, not when contacts change.
        if (!formed) {
            return;
        }
        StringBuilder others = new StringBuilder();
        for (Member m : members.subList(1, members.size())) {
            others.append(others.isEmpty() ? "" : ", ")
                .append("column ").append(m.coords().x()).append(' ')
                .append(m.coords().z()).append(" in ").append(m.level().dimension().location());
        }
        LOGGER.info("[IPElevator] column {} {} in {} linked to {}",
            column.x(), column.z(), home.dimension().location(), others);
    }

    /** The live link of a server column, or null; an expired link is dropped. */
    public static @Nullable Link linkOf(ElevatorColumn column) {
        IPElevatorColumnAccessor access = (IPElevatorColumnAccessor) column;
        if (!(access.ip_getLevel() instanceof ServerLevel level)) {
            return null;
        }
        Map<ElevatorColumn.ColumnCoords, Link> level2 = LINKS.get(level);
        Link link = level2 == null ? null : level2.get(access.ip_getCoords());
        if (link == null) {
            return null;
        }
        // A link whose until tick has passed is removed on read.
        if (link.until() < level.getServer().getTickCount()) {
            level2.remove(access.ip_getCoords());
            return null;
        }
        return link;
    }

    @Nullable
    private static ElevatorColumn column(Member member) {
        return ElevatorColumn.get(member.level(), member.coords());
    }

    /**
     * The floor names of {@code column} plus those of its linked columns, in
     * {@code column}'s frame, sorted by y.
     */
    public static List<IntAttached<Couple<String>>> mergedNames(ElevatorColumn column,
                                            List<IntAttached<Couple<String>>> own) {
        // Each linked column's names are converted into this column's frame by subtracting dy.
        // Example: dy 200 and a floor at 264 give 64. The result is sorted by y.
        Link link = mirroring ? null : linkOf(column);
        if (link == null) {
            return own;
        }
        List<IntAttached<Couple<String>>> merged = new ArrayList<>(own);
        // Set while the other columns compile their names, so they return their own names without
        // merging this one back in.
        mirroring = true;
        try {
            for (Member member : link.others()) {
                ElevatorColumn other = column(member);
                if (other == null) {
                    continue;
                }
                for (IntAttached<Couple<String>> floor : other.compileNamesList()) {
                    merged.add(IntAttached.with(
                        floor.getFirst() - member.dy(), floor.getSecond()));
                }
            }
        } finally {
            mirroring = false;
        }
        merged.sort((a, b) -> Integer.compare(a.getFirst(), b.getFirst()));
        return merged;
    }

    /**
     * Runs {@code call} on each loaded column linked to {@code column}.
     */
    public static void mirror(ElevatorColumn column, BiConsumer<ElevatorColumn, Member> call) {
        // Does nothing for unlinked columns or while a mirror is already running. Columns that are
        // not present are skipped.
        Link link = mirroring ? null : linkOf(column);
        if (link == null) {
            return;
        }
        mirroring = true;
        try {
            for (Member member : link.others()) {
                ElevatorColumn other = column(member);
                if (other != null) {
                    call.accept(other, member);
                }
            }
        } finally {
            mirroring = false;
        }
    }

    /**
     * Targets the same floor, shifted, on each column linked to {@code column}.
     */
    public static void onTarget(ElevatorColumn column, int contactY) {
        Link link = mirroring ? null : linkOf(column);
        if (link == null) {
            return;
        }
        mirroring = true;
        try {
            for (Member member : link.others()) {
                // The home column is created if needed
                ElevatorColumn other = member.home() ? ElevatorColumn.getOrCreate(member.level(), member.coords())
                    : column(member);
                if (other != null) {
                    // Converts the contact height into the other column's frame by adding its dy.
                    other.target(contactY + member.dy());
                }
            }
        } finally {
            mirroring = false;
        }
    }

    /**
     * Numbers the contacts of {@code column} and its linked columns as one list,
     * bottom to top. Contacts named with anything but a number keep their names.
     *
     * @return true when the column is linked and was numbered here
     */
    public static boolean initNamesMerged(ElevatorColumn column) {
        Link link = mirroring ? null : linkOf(column);
        if (link == null) {
            return false;
        }
        List<IntAttached<ElevatorContactBlockEntity>> floors = new ArrayList<>();
        // Contacts from every column are gathered in this column's frame, since collectFloors is
        // given -dy, and sorted by y.
        collectFloors(column, 0, floors);
        for (Member member : link.others()) {
            ElevatorColumn other = column(member);
            if (other != null) {
                collectFloors(other, -member.dy(), floors);
            }
        }
        floors.sort((a, b) -> Integer.compare(a.getFirst(), b.getFirst()));
        mirroring = true;
        try {
            Integer running = null;
            for (int i = 0; i < floors.size(); i++) {
                ElevatorContactBlockEntity contact = floors.get(i).getSecond();
                // A blank name has no number yet. A non-numeric name makes the contact skip
                // numbering, and it does not advance the running number.
                Integer floor = contact.shortName.isBlank() ? null
                    : number(contact.shortName);
                if (!contact.shortName.isBlank() && floor == null) {
                    continue;
                }
                // Numbered on from the floor below
                if (running != null) {
                    floor = running + 1;
                }
                // The next numbered floor above: cleared when not above this one
                Integer far = null;
                for (int j = i + 1; j < floors.size(); j++) {
                    ElevatorContactBlockEntity later = floors.get(j).getSecond();
                    Integer number = number(later.shortName);
                    if (number == null) {
                        continue;
                    }
                    // Example: blank, blank, 5. The first blank looks ahead, finds 5 and becomes
                    // 4. The second continues to 5, which clears the later "5", so that contact
                    // becomes 6.
                    if (floor != null && floor >= number) {
                        later.shortName = "";
                    } else {
                        far = number;
                    }
                    break;
                }
                if (floor == null) {
                    // The first floor with no number below takes one less than the next numbered
                    // floor above, or 0 if there is none.
                    floor = far != null ? far - 1 : 0;
                }
                contact.updateName(String.valueOf(floor), contact.longName);
                running = floor;
            }
        } finally {
            mirroring = false;
        }
        return true;
    }

    private static void collectFloors(ElevatorColumn column, int dy,
                                      List<IntAttached<ElevatorContactBlockEntity>> into) {
        // Only contacts that still have a contact block entity are collected, at their y plus dy.
        LevelAccessor level = ((IPElevatorColumnAccessor) column).ip_getLevel();
        for (BlockPos contact : column.getContacts()) {
            if (level.getBlockEntity(contact) instanceof ElevatorContactBlockEntity entity) {
                into.add(IntAttached.with(contact.getY() + dy, entity));
            }
        }
    }

    private static @Nullable Integer number(String name) {
        try {
            // Base-10 parse. Blank or non-numeric names give null, and a leading sign is accepted.
            return Integer.valueOf(name, 10);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * The car was called on {@code column}: contacts calling on linked columns
     * stop calling and are activated.
     */
    public static void onCalled(ElevatorColumn column) {
        // Contacts on linked columns that are calling stop calling and are scheduled to activate,
        // through mirror, so the change is not mirrored back.
        mirror(column, (other, member) -> {
            for (BlockPos contact : other.getContacts()) {
                BlockState state = member.level().getBlockState(contact);
                if (AllBlocks.ELEVATOR_CONTACT.has(state)
                    && state.getValue(ElevatorContactBlock.CALLING)) {
                    member.level().setBlock(contact,
                        state.setValue(ElevatorContactBlock.CALLING, false), 18);
                    ((ElevatorContactBlock) AllBlocks.ELEVATOR_CONTACT.get())
                        .scheduleActivation(member.level(), contact);
                }
            }
        });
    }

    /**
     * Static methods here are called by name through remote calls, like the client-side class
     * named in CLIENT.
     */
    public static final class RemoteCallables {
        private RemoteCallables() {
        }

        public static void seatedCrossed(ServerPlayer player, ResourceKey<Level> homeDim, BlockPos pulley,
                                         int fromIndex, int toIndex) {
            // onClientSeatedCrossing checks every part of the claim against server state before
            // anything is changed.
            IPElevatorPortals.onClientSeatedCrossing(player, homeDim, pulley, fromIndex, toIndex);
        }
    }

}
