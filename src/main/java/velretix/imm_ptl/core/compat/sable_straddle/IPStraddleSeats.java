/*
 * Lets players seated on a straddling ship pass through its portal while the seat stays behind.
 * Each tick, riders whose eye passes the plane inside the portal's rectangle are teleported by the
 * session's mapping and seated on a tagged block display spawned at the destination; a Proxy,
 * indexed by player and by entity, records the seat, the rider's plot position and the mapping.
 * maintain moves each proxy to the mapped rider position, reseats the rider once their eye falls
 * back behind the plane, and drops proxies whose player, riding or ship is gone. clearState resets
 * both maps and, on its first call only, registers the listener that rejects unregistered proxies.
 */
package velretix.imm_ptl.core.compat.sable_straddle;

import com.mojang.logging.LogUtils;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.TickTask;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.slf4j.Logger;

import velretix.imm_ptl.core.IPMcHelper;
import velretix.imm_ptl.core.compat.sable_integration.IPSableBridge;
import velretix.imm_ptl.core.compat.sable_integration.IPSableCompatHelper;
import velretix.imm_ptl.core.compat.sable_integration.IPShipCreateCompat;
import velretix.imm_ptl.core.compat.sable_integration.IPShipRagdollGuard;
import velretix.imm_ptl.core.compat.sable_integration.IPShipRiderCarry;
import velretix.imm_ptl.core.portal.Portal;
import velretix.imm_ptl.core.teleportation.ServerTeleportationManager;
import velretix.q_misc_util.api.McRemoteProcedureCall;
import velretix.q_misc_util.my_util.DQuaternion;

/**
 * Carries seated players through a {@linkplain IPStraddle straddling} portal.
 *
 * <p>When a player seated on a straddling ship moves past the portal plane, they
 * leave the seat, are teleported to the destination level and ride a proxy
 * block display there that follows where their seat would be. When they come back
 * across the plane, or the ship hands off, they are seated again in the ship's
 * level and the proxy is dropped.</p>
 */
public final class IPStraddleSeats {
    private static final Logger LOGGER = LogUtils.getLogger();
    
    /**
     * Prefix of the client-side methods invoked by remote call; "begin" and "end" are appended to
     * it.
     */
    private static final String CLIENT =
        "velretix.imm_ptl.core.compat.sable_straddle.client.IPStraddleSeatsClient.RemoteCallables.";
    
    /**
     * How far past a straddling plane, toward the far level, a seated player's eye
     * must be before they are said to have crossed.
     */
    private static final double CROSS_MARGIN = 0.02;
    
    /**
     * How far back behind the plane a crossed player's eye must come before they
     * are returned to the seat.
     */
    private static final double RETURN_MARGIN = 0.1;
    
    /**
     * A proxy standing in for a seat on a ship in another level.
     */
    private static final class Proxy {
        final UUID player;
        final UUID ship;
        /** The dimension the ship lives in. */
        final ResourceKey<Level> shipDim;
        /** The live seat, which never left. */
        final BlockPos seatPos;
        /** The rider's feet, in the ship's plot coordinates. */
        final Vec3 riderPlot;
        /** Maps the ship's level onto the destination level. */
        final IPPortalSimilarity isometry;
        /**
         * Plane origin and normal copied from the session at crossing; maintain measures the
         * rider's return against these, not against the live session.
         */
        final Vec3 origin;
        final Vec3 normal;
        /** The scale the rider was given on crossing. */
        final double scaleFactor;
        /**
         * The display the player rides; its UUID keys BY_ENTITY and the proxy registry, and is
         * sent to the client.
         */
        final Display.BlockDisplay entity;
        
        Proxy(
            final UUID player, final UUID ship, final ResourceKey<Level> shipDim,
            final BlockPos seatPos, final Vec3 riderPlot,
            final IPPortalSimilarity isometry, final Vec3 origin, final Vec3 normal,
            final double scaleFactor, final Display.BlockDisplay entity
        ) {
            this.player = player;
            this.ship = ship;
            this.shipDim = shipDim;
            this.seatPos = seatPos;
            this.riderPlot = riderPlot;
            this.isometry = isometry;
            this.origin = origin;
            this.normal = normal;
            this.scaleFactor = scaleFactor;
            this.entity = entity;
        }
    }
    
    /**
     * BY_PLAYER and BY_ENTITY always hold the same proxies: cross puts into both and drop removes
     * from both.
     */
    private static final Map<UUID, Proxy> BY_PLAYER = new HashMap<>();
    private static final Map<UUID, Proxy> BY_ENTITY = new HashMap<>();
    /**
     * Makes the join listener register once, however many times clearState runs.
     */
    private static boolean listening;
    
    private IPStraddleSeats() {
    }
    
    static void clearState() {
        BY_PLAYER.clear();
        BY_ENTITY.clear();
        IPSeatProxies.clear(false);
        
        // Cancel proxy entities that join on the server without being registered,
        // such as ones read back from a save.
        if (!listening) {
            listening = true;
            // Checks every entity join on the server; client-side joins are ignored. A tagged
            // entity whose UUID was never registered through IPSeatProxies.add, such as one loaded
            // from a save, is refused.
            NeoForge.EVENT_BUS.addListener(EntityJoinLevelEvent.class, event -> {
                final Entity entity = event.getEntity();
                if (!event.getLevel().isClientSide()
                    && entity.getTags().contains("ip_aeronautics_seat_proxy")
                    && !IPSeatProxies.isServerProxy(entity.getUUID())) {
                    event.setCanceled(true);
                }
            });
        }
    }
    
    /**
     * Moves seated riders that have crossed a straddling plane onto proxies, and
     * keeps every existing proxy up to date.
     */
    static void tick(final MinecraftServer server) {
        // Crossing runs first, so a rider who crosses this tick already gets a proxy that the loop
        // below maintains in the same tick.
        IPStraddleSessions.forEach(IPStraddleSeats::crossRiders);
        
        // A copy is iterated because maintain may call drop, which removes from BY_PLAYER.
        for (final Proxy proxy : new ArrayList<>(BY_PLAYER.values())) {
            maintain(server, proxy);
        }
    }
    
    /**
     * Moves a player who has taken a seat in another dimension to the level that
     * holds it and seats them there, on the next server tick.
     */
    public static void sitInOtherLevel(final ServerPlayer player, final Entity seat) {
        final MinecraftServer server = player.server;
        // The conditions are checked again when the task runs, since the player may have left,
        // died or mounted something in the meantime.
        server.tell(new TickTask(server.getTickCount(), () -> {
            if (player.hasDisconnected() || !player.isAlive() || player.isPassenger()) {
                return;
            }
            
            final ServerLevel level = (ServerLevel) seat.level();
            final SubLevel ship = Sable.HELPER.getContaining(seat);
            final Vec3 plot = seat.position();
            // On a ship the seat's position is in plot coordinates, so the ship's pose turns it
            // into the position in that level; off a ship it is used as is.
            final Vec3 feet = ship == null ? plot : ship.logicalPose().transformPosition(plot);

            // Worked out before the teleport because it reads the player's current level and the
            // portals around them there.
            final double factor = scaleIntoSeatLevel(player, level, ship, feet);

            ServerTeleportationManager.of(server).forceTeleportPlayer(player, level.dimension(), feet);
            // The teleport may leave the player where they were; comparing levels catches that,
            // and they are left unseated.
            if (player.level() != level) {
                LOGGER.warn(
                    "[IPStraddle] could not move {} to a seat in {}; left standing",
                    player.getGameProfile().getName(), level.dimension().location()
                );
                return;
            }
            
            IPShipRiderCarry.scaleThrough(player, factor);
            
            // A removed seat entity can no longer be ridden, so the seat is found again by block
            // position, which may queue the seating.
            if (seat.isRemoved()) {
                sit(level, seat.blockPosition(), player);
            } else {
                player.startRiding(seat, true);
            }
            
            LOGGER.info(
                "[IPStraddle] {} took a seat in {} from another dimension",
                player.getGameProfile().getName(), level.dimension().location()
            );
        }));
    }
    
    /**
     * The factor the rider is scaled by when moving into the seat's level.
     *
     * <p>If a session carries the seat's ship into the rider's current level, the
     * inverse of that portal's scale is used. Otherwise the nearby portal into the
     * seat's level whose far side maps closest to the rider's eye decides, or 1 if
     * there is none.</p>
     */
    private static double scaleIntoSeatLevel(final ServerPlayer player, final ServerLevel level,
                                             @Nullable final SubLevel ship, final Vec3 feet) {
        if (ship != null) {
            // 0.0 marks "none found", so the first matching session wins; e.g. a portal scale of 2
            // gives a factor of 0.5 on the way back.
            final double[] back = {0.0};
            IPStraddleSessions.forEach(session -> {
                if (back[0] == 0.0 && session.ship == ship && session.dest == player.level()) {
                    back[0] = 1.0 / IPShipRiderCarry.scaleFactor(session.portal);
                }
            });
            if (back[0] != 0.0) {
                return back[0];
            }
        }

        final Vec3 eye = player.getEyePosition();
        // Among portals within 64 blocks that lead into the seat's level, the one for which the
        // seat brought back to this side lies nearest the eye decides the scale.
        return IPMcHelper.getNearbyPortals(player, 64.0)
            .filter(portal -> portal.getDestDim() == level.dimension())
            .min(Comparator.comparingDouble(
                portal -> portal.inverseTransformPoint(feet).distanceToSqr(eye)
            ))
            .map(IPShipRiderCarry::scaleFactor)
            .orElse(1.0);
    }
    
    /**
     * Moves every seated player on this session's ship whose eye has passed the
     * portal plane, inside its opening, through the portal.
     */
    private static void crossRiders(final IPStraddleSessions.Session session) {
        if (session.ship.isRemoved()) {
            return;
        }
        
        // The player list is copied because cross teleports players out of this level while the
        // loop runs.
        for (final ServerPlayer player : List.copyOf(session.source.players())) {
            final Entity vehicle = player.getVehicle();
            // Players already riding a proxy are skipped, so nobody crosses twice.
            if (vehicle == null || BY_PLAYER.containsKey(player.getUUID())) {
                continue;
            }
            if (!IPSableCompatHelper.isRidingOnShip(player)) {
                continue;
            }
            if (Sable.HELPER.getContaining(vehicle) != session.ship) {
                continue;
            }
            if (IPShipRagdollGuard.isRagdollSeat(vehicle)) {
                continue;
            }
            
            // The dot with the normal is the eye's signed distance past the plane: 0.01 past stays
            // put, 0.03 past crosses if it is also inside the opening.
            final Vec3 offset = player.getEyePosition().subtract(session.origin);
            if (offset.dot(session.normal) <= CROSS_MARGIN) {
                continue;
            }
            
            // Past the plane but outside the portal's rectangle is not a crossing.
            if (!inOpening(session.portal, offset)) {
                continue;
            }
            
            cross(player, vehicle, session);
        }
    }
    
    private static boolean inOpening(final Portal portal, final Vec3 offset) {
        // The offset's parts along the portal's width and height axes must lie within half the
        // extents: a portal 4 wide allows at most 2 either way.
        return Math.abs(offset.dot(portal.getAxisW())) <= portal.getWidth() * 0.5
            && Math.abs(offset.dot(portal.getAxisH())) <= portal.getHeight() * 0.5;
    }
    
    private static void cross(final ServerPlayer player, final Entity seat, final IPStraddleSessions.Session session) {
        final ServerLevel dest = session.dest;
        final IPPortalSimilarity isometry = session.map;
        // Position, look and seat are read before the rider leaves the seat and is teleported, so
        // they describe the seated pose in the source level.
        final Vec3 feet = player.position();
        // Feet are stored in the ship's local frame by the inverse pose; feetOf applies the
        // current pose later, so the proxy follows the ship as it moves.
        final Vector3d plot = session.ship.logicalPose()
            .transformPositionInverse(new Vector3d(feet.x, feet.y, feet.z));
        final Vec3 target = isometry.mapPoint(feet);
        final Vec3 look = isometry.mapDirection(player.getLookAngle());
        final BlockPos seatPos = seat.blockPosition();
        
        // Leave the seat behind on the ship rather than take it along.
        player.removeVehicle();
        
        // If the teleport fails the rider has already left the seat, so they are left standing and
        // no proxy is made.
        ServerTeleportationManager.of(player.server).forceTeleportPlayer(player, dest.dimension(), target);
        if (player.level() != dest) {
            LOGGER.warn(
                "[IPStraddle] could not move seated player {} through portal {}; left standing",
                player.getGameProfile().getName(), session.portal.getUUID()
            );
            return;
        }
        
        setLook(player, look);
        final double factor = IPShipRiderCarry.scaleFactor(session.portal);
        IPShipRiderCarry.scaleThrough(player, factor);
        
        final Display.BlockDisplay entity = EntityType.BLOCK_DISPLAY.create(dest);
        if (entity == null) {
            return;
        }
        entity.moveTo(target.x, target.y, target.z, 0.0F, 0.0F);
        entity.addTag("ip_aeronautics_seat_proxy");
        
        // Registered before the spawn so the join listener lets it in.
        IPSeatProxies.add(entity.getUUID(), false);
        dest.addFreshEntity(entity);
        
        final Proxy proxy = new Proxy(
            player.getUUID(), session.ship.getUniqueId(), session.source.dimension(), seatPos,
            new Vec3(plot.x, plot.y, plot.z), isometry, session.origin, session.normal,
            factor, entity
        );
        BY_PLAYER.put(proxy.player, proxy);
        BY_ENTITY.put(entity.getUUID(), proxy);
        
        // Both indexes are filled before mounting, so maintain finds the proxy from the first
        // tick.
        player.startRiding(entity, true);
        
        final Quaterniondc q = isometry.rotation();
        // The mapping's origin, destination, rotation and scale are sent so the client can rebuild
        // the same mapping for this proxy.
        McRemoteProcedureCall.tellClientToInvoke(
            player, CLIENT + "begin",
            entity.getUUID(), proxy.ship, proxy.shipDim, proxy.riderPlot,
            isometry.origin(), isometry.dest(), new DQuaternion(q.x(), q.y(), q.z(), q.w()),
            isometry.scale()
        );
        
        LOGGER.info(
            "[IPStraddle] {} seated on ship {} went through portal {} ({} -> {})",
            player.getGameProfile().getName(), proxy.ship, session.portal.getUUID(),
            proxy.shipDim.location(), dest.dimension().location()
        );
    }
    
    private static void maintain(final MinecraftServer server, final Proxy proxy) {
        final ServerPlayer player = server.getPlayerList().getPlayer(proxy.player);
        if (player == null || !player.isAlive()) {
            drop(server, proxy, "player gone");
            return;
        }
        // Also true when the player moved onto some other vehicle.
        if (player.getVehicle() != proxy.entity) {
            // They got off on their own.
            drop(server, proxy, "got off");
            return;
        }
        
        final ServerLevel source = server.getLevel(proxy.shipDim);
        final SubLevel ship = shipOf(source, proxy.ship);
        if (ship == null) {
            // The ship is gone and so is their seat on it.
            player.stopRiding();
            drop(server, proxy, "ship gone");
            return;
        }
        
        final Vec3 feet = feetOf(ship, proxy);
        // The eye is placed at the mapped feet plus eye height and measured along the normal.
        // Crossing needs more than 0.02 past and return needs more than 0.1 behind, so a rider at
        // -0.05 stays on the proxy rather than flipping each tick.
        final double back = feet.add(0, player.getEyeHeight(), 0).subtract(proxy.origin).dot(proxy.normal);
        if (back < -RETURN_MARGIN) {
            comeBack(server, proxy, player, source, feet);
            return;
        }
        
        // Each tick the proxy is placed where the seat's rider would stand, mapped into the
        // destination level.
        proxy.entity.setPos(proxy.isometry.mapPoint(feet));
    }
    
    /**
     * The seated player has crossed back through the portal: they are returned to
     * the ship's level at the feet the proxy was carrying, rescaled, and seated
     * again.
     */
    private static void comeBack(
        final MinecraftServer server, final Proxy proxy,
        final ServerPlayer player, final ServerLevel source, final Vec3 feet
    ) {
        // The look is unmapped before dismounting and teleporting, so it is taken from the rider's
        // view in the destination level.
        final Vec3 look = proxy.isometry.unmapDirection(player.getLookAngle());
        
        player.removeVehicle();
        ServerTeleportationManager.of(server).forceTeleportPlayer(player, source.dimension(), feet);
        setLook(player, look);
        // Undoes the crossing scale: a rider scaled by 2 on the way in is scaled by 0.5 back.
        IPShipRiderCarry.scaleThrough(player, 1.0 / proxy.scaleFactor);
        
        // seatPos is the seat's block position recorded when the rider crossed.
        sit(source, proxy.seatPos, player);
        drop(server, proxy, "came back through the portal with the seat");
    }
    
    /**
     * A ship has handed off to {@code dest} while players are seated on it through
     * proxies. Riders already in {@code dest} are seated again at the seat's
     * shifted position; every proxy of the ship is dropped.
     */
    public static void onHandedOff(
        final ServerLevel source, final ServerLevel dest, final UUID shipId, final IPSableBridge.Moved moved
    ) {
        // A copy is iterated because drop removes from BY_PLAYER.
        for (final Proxy proxy : new ArrayList<>(BY_PLAYER.values())) {
            if (!proxy.ship.equals(shipId)) {
                continue;
            }

            final ServerPlayer player = dest.getServer().getPlayerList().getPlayer(proxy.player);
            if (player != null && player.getVehicle() == proxy.entity) {
                player.removeVehicle();
                // Only riders already in dest are reseated, at the seat block moved by the
                // handoff's shift; riders elsewhere just lose the proxy.
                if (player.level() == dest) {
                    sit(dest, proxy.seatPos.offset(moved.shift()), player);
                }
            }

            drop(dest.getServer(), proxy, "ship crossed");
        }
    }
    
    /**
     * Seats a rider on the seat at {@code seatPos}, or queues the seating if it
     * cannot happen now.
     */
    private static void sit(final ServerLevel level, final BlockPos seatPos, final ServerPlayer player) {
        // If sitting down fails now, the seating is queued by dimension, block position and player
        // UUID.
        if (!IPShipCreateCompat.sitDown(level, seatPos, player)) {
            IPShipRiderCarry.queueSit(level.dimension(), seatPos, player.getUUID());
        }
    }
    
    /**
     * The proxy leaves both indexes and the registry before the entity is discarded; the client is
     * told to end it only if the player is online.
     */
    private static void drop(final MinecraftServer server, final Proxy proxy, final String reason) {
        BY_PLAYER.remove(proxy.player);
        BY_ENTITY.remove(proxy.entity.getUUID());
        IPSeatProxies.remove(proxy.entity.getUUID(), false);
        proxy.entity.discard();
        
        final ServerPlayer player = server.getPlayerList().getPlayer(proxy.player);
        if (player != null) {
            McRemoteProcedureCall.tellClientToInvoke(player, CLIENT + "end", proxy.entity.getUUID());
        }
        
        LOGGER.info(
            "[IPStraddle] seat proxy of {} on ship {} ended: {}",
            player != null ? player.getGameProfile().getName() : proxy.player, proxy.ship, reason
        );
    }
    
    /**
     * Where the rider of a proxy entity stands in the proxy's level, or null if
     * the entity is not a proxy or its ship is gone.
     */
    @Nullable
    public static Vec3 riderPosition(final Entity entity) {
        final Proxy proxy = BY_ENTITY.get(entity.getUUID());
        // getServer is null on the client side, where no proxy is kept.
        if (proxy == null || entity.getServer() == null) {
            return null;
        }
        final SubLevel ship = shipOf(entity.getServer().getLevel(proxy.shipDim), proxy.ship);
        return ship == null ? null : proxy.isometry.mapPoint(feetOf(ship, proxy));
    }
    
    private static Vec3 feetOf(final SubLevel ship, final Proxy proxy) {
        // Uses the ship's current pose on each call, so the result follows the ship's motion.
        final Vector3d world = ship.logicalPose().transformPosition(
            new Vector3d(proxy.riderPlot.x, proxy.riderPlot.y, proxy.riderPlot.z)
        );
        return new Vec3(world.x, world.y, world.z);
    }
    
    @Nullable
    private static SubLevel shipOf(@Nullable final ServerLevel level, final UUID id) {
        final SubLevelContainer container = level == null ? null : SubLevelContainer.getContainer(level);
        final SubLevel ship = container == null ? null : container.getSubLevel(id);
        // A removed ship is treated the same as a missing one.
        return ship != null && !ship.isRemoved() ? ship : null;
    }
    
    private static void setLook(final ServerPlayer player, final Vec3 look) {
        // Turns a direction into yaw and pitch: (0, 0, 1) gives yaw 0, (-1, 0, 0) gives yaw 90,
        // and (0, -1, 0) gives pitch 90, looking down.
        final double horizontal = Math.sqrt(look.x * look.x + look.z * look.z);
        player.setYRot((float) Math.toDegrees(Math.atan2(-look.x, look.z)));
        player.setXRot((float) Math.toDegrees(Math.atan2(-look.y, horizontal)));
    }
}
