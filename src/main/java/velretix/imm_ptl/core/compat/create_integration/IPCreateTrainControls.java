/*
 * Server-side bookkeeping for Create train drivers while a carriage exists as several entity
 * copies across levels during a portal crossing. beforeTick walks Create's per-level controls
 * contexts, reached through ControlsServerHandler.receivedInputs, and points each at the copy
 * bestCopy picks, moving the context into the driver's level's map when the driver is elsewhere.
 * stopsDriverOnRemoval hands the driver to another live copy when a driven copy is removed.
 * canReach and findControlledEntity let a driver reach a carriage in another dimension, and onStop
 * tells a remote driver's client to stop. Copies are listed through IPCarriageAccessor, and
 * positions are taken out of ship frames by worldPosition.
 */
package velretix.imm_ptl.core.compat.create_integration;

import com.mojang.logging.LogUtils;
import com.simibubi.create.content.contraptions.AbstractContraptionEntity;
import com.simibubi.create.content.contraptions.actors.trainControls.ControlsServerHandler;
import com.simibubi.create.content.contraptions.actors.trainControls.ControlsStopControllingPacket;
import com.simibubi.create.content.trains.entity.Carriage;
import com.simibubi.create.content.trains.entity.CarriageContraptionEntity;

import java.util.Arrays;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import net.createmod.catnip.data.WorldAttached;
import net.createmod.catnip.platform.CatnipServices;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

import velretix.imm_ptl.core.IPMcHelper;
import velretix.imm_ptl.core.compat.mixin_create.IPCarriageAccessor;
import velretix.imm_ptl.core.compat.mixin_create.IPControlsContextAccessor;
import velretix.imm_ptl.core.compat.portal_pieces.IPPortalFrame;
import velretix.imm_ptl.core.portal.Portal;

/**
 * Keeps a train driver's controls on the right copy of a carriage while the train crosses portals.
 */
public final class IPCreateTrainControls {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final String TAG = "[IPTrainControls] ";
    
    private IPCreateTrainControls() {}
    
    /**
     * The controls contexts Create keeps for this level, by driver.
     */
    @SuppressWarnings("unchecked")
    private static Map<UUID, Object> contexts(ServerLevel level) {
        // The cast treats the per-level map as keyed by driver UUID, with context values that the
        // rest of this class casts to IPControlsContextAccessor.
        WorldAttached<?> inputs = ControlsServerHandler.receivedInputs;
        return (Map<UUID, Object>) inputs.get(level);
    }
    
    /**
     * Moves each driver's controls context onto the carriage copy that suits the driver best,
     * and into the driver's own level when the driver is in another one.
     */
    public static void beforeTick(LevelAccessor accessor) {
        if (!(accessor instanceof ServerLevel level)) {
            return;
        }
        var contexts = contexts(level);
        if (contexts.isEmpty()) {
            return;
        }
        // An explicit iterator lets entries be removed from this level's map while it is being
        // walked.
        var iterator = contexts.entrySet().iterator();
        while (iterator.hasNext()) {
            var entry = iterator.next();
            var context = (IPControlsContextAccessor) entry.getValue();
            if (!(context.ip_getEntity() instanceof CarriageContraptionEntity entity)) {
                continue;
            }
            var player = level.getServer().getPlayerList().getPlayer(entry.getKey());
            if (player == null) {
                continue;
            }
            // Nothing changes when no copy is found, or when the context is already on the best
            // copy and the driver is in this level.
            var best = bestCopy(entity, player);
            if (best == null || best == entity && player.level() == level) {
                continue;
            }
            // For a driver in another level, the context leaves this map and goes into that
            // level's map, unless that map already holds a context for the driver pointing at
            // best, in which case that one is kept.
            if (player.level() != level) {
                iterator.remove();
                var destContexts = contexts((ServerLevel) player.level());
                var current = destContexts.get(entry.getKey());
                if (
                    current == null
                        || ((IPControlsContextAccessor) current).ip_getEntity() != best
                ) {
                    destContexts.put(entry.getKey(), context);
                }
            }
            // The context is repointed, and the carriages' controlling-player fields follow the
            // same move, so both agree on which copy is driven.
            context.ip_setEntity(best);
            moveControllingPlayer(entity, best, entry.getKey());
            LOGGER.info(
                TAG + "{} keeps the controls of carriage {}: entity {} in {}{}"
                    + " -> {} in {} (player in {})",
                player.getScoreboardName(), carriageId(entity),
                entity.getId(), entity.level().dimension().location(),
                entity.isRemoved() ? ", removed" : "",
                best.getId(), best.level().dimension().location(),
                player.level().dimension().location()
            );
        }
    }
    
    /**
     * Whether removing this entity should stop its driver.
     * <p>
     * When a carriage copy with a driver is removed and another live copy exists, the driver
     * moves onto that copy instead.
     */
    public static boolean stopsDriverOnRemoval(AbstractContraptionEntity contraption) {
        // Client-side entities and anything that is not a carriage keep the default behaviour of
        // stopping the driver.
        if (!(contraption instanceof CarriageContraptionEntity entity) || entity.level().isClientSide()) {
            return true;
        }
        var driver = entity.getControllingPlayer();
        if (driver.isEmpty()) {
            return true;
        }
        // The driver may be offline; then no level is preferred and any other live copy will do.
        var player = ((ServerLevel) entity.level()).getServer().getPlayerList().getPlayer(driver.get());
        var other = otherLiveCopy(entity, player == null ? null : player.level());
        if (other == null) {
            return true;
        }
        moveControllingPlayer(entity, other, driver.get());
        LOGGER.info(
            TAG + "carriage {}: copy {} in {} removed, its driver {} stays on copy {} in {}",
            carriageId(entity), entity.getId(), entity.level().dimension().location(),
            player == null ? driver.get() : player.getScoreboardName(),
            other.getId(), other.level().dimension().location()
        );
        // false tells the caller not to stop the driver, because control has already been moved
        // onto the other copy.
        return false;
    }
    
    /**
     * Whether the player reaches the block at the local position through a nearby portal leading
     * into the entity's dimension.
     */
    public static boolean canReach(
        AbstractContraptionEntity entity, Player player, Vec3 localPos, double extra
    ) {
        // The local position becomes a global vector at partial tick 0, is taken out of any ship
        // frame, and is wrapped in the unit box of the block containing it.
        var pos = new AABB(BlockPos.containing(worldPosition(
            entity, entity.toGlobalVector(localPos, 0)
        )));
        // extra is added to the player's block interaction range; e.g. a range of 4.5 plus an
        // extra of 1 gives 5.5, compared squared as 30.25.
        double reach = player.blockInteractionRange() + extra;
        var eye = player.getEyePosition();
        // Only portals near the eye that lead into the contraption's dimension and allow
        // teleporting are tried.
        for (var portal : IPMcHelper.getNearbyPortalList(
            player.level(), eye, reach,
            p -> p.getDestDim().equals(entity.level().dimension()) && p.isTeleportable()
        )) {
            // the block moved back through the portal to the player's side
            var atPortal = portal.inverseTransformPoint(pos.getCenter());
            // The box is shifted by the offset from its centre to the mapped point, so it keeps
            // its size. The squared distance from the eye to the box is then compared with the
            // squared reach.
            if (pos.move(atPortal.subtract(pos.getCenter())).distanceToSqr(eye) < reach * reach) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * A carriage with this id in one of the server's levels other than the player's.
     */
    @Nullable
    public static Entity findControlledEntity(ServerPlayer player, int id) {
        // Entity ids are per level, so levels are searched in the server's order, the player's own
        // level is skipped, and the first carriage with this id wins.
        for (var level : player.serverLevel().getServer().getAllLevels()) {
            if (level != player.level() && level.getEntity(id) instanceof CarriageContraptionEntity entity) {
                return entity;
            }
        }
        return null;
    }
    
    /**
     * Tells the driver's client to stop controlling when the driver is not in this level, and
     * logs the stop.
     */
    public static void onStop(CarriageContraptionEntity entity, BlockPos controlsPos) {
        var driver = entity.getControllingPlayer();
        if (driver.isEmpty() || !(entity.level() instanceof ServerLevel level)) {
            return;
        }
        var player = level.getServer().getPlayerList().getPlayer(driver.get());
        // told means the driver is in this level; only a driver in another level is sent the stop
        // packet here.
        boolean told = level.getPlayerByUUID(driver.get()) != null;
        // Reads "offline", or the driver's dimension plus, when the driver is in this level, the
        // distance from the eye to the controls block centre to two decimals.
        var where = player == null
            ? "offline"
            : player.level().dimension().location()
            + (player.level() == level
            ? ", " + String.format(
            "%.2f", worldPosition(
                entity, entity.toGlobalVector(Vec3.atCenterOf(controlsPos), 1)
            )
                .distanceTo(player.getEyePosition())
        )
            + " from the controls"
            : "");
        if (player != null && !told) {
            CatnipServices.NETWORK.sendToClient(player, ControlsStopControllingPacket.INSTANCE);
        }
        LOGGER.info(
            TAG + "carriage {} (entity {} in {}{}) stops being controlled by {} ({}){}: {}",
            carriageId(entity), entity.getId(), level.dimension().location(),
            entity.isRemoved() ? ", removed" : "",
            player == null ? driver.get() : player.getScoreboardName(), where,
            player == null ? "" : ", client told", caller()
        );
    }
    
    /**
     * Which copy of the carriage the driver's controls should be on.
     */
    @Nullable
    public static CarriageContraptionEntity bestCopy(
        CarriageContraptionEntity entity, Player driver
    ) {
        // Order of preference: the carriage the driver rides, if it is a live copy of the same
        // carriage; then this entity, if it is live and in the driver's level; then the nearest
        // live copy in the driver's level; then this entity, if it is still live; otherwise any
        // other live copy.
        if (driver.getVehicle() instanceof CarriageContraptionEntity mine
            && !mine.isRemoved()
            && mine.getCarriage() != null && mine.getCarriage() == entity.getCarriage()) {
            return mine;
        }
        if (!entity.isRemoved() && entity.level() == driver.level()) {
            return entity;
        }
        var own = copyIn(entity, driver);
        if (own != null) {
            return own;
        }
        // a removed copy gives way to another live one
        return entity.isRemoved() ? otherLiveCopy(entity, null) : entity;
    }
    
    /**
     * The live copy in the driver's level nearest to the driver.
     */
    @Nullable
    private static CarriageContraptionEntity copyIn(
        CarriageContraptionEntity entity, Player driver
    ) {
        var carriage = entity.getCarriage();
        if (carriage == null) {
            return null;
        }
        CarriageContraptionEntity best = null;
        double bestDist = Double.MAX_VALUE;
        // Entries that are null or hold no entity are skipped, as are removed copies and copies in
        // other levels.
        for (var dce : ((IPCarriageAccessor) carriage).ip_getEntities().values()) {
            var copy = dce == null ? null : dce.entity.get();
            if (copy == null || copy.isRemoved() || copy.level() != driver.level()) {
                continue;
            }
            // The copy's position is taken out of any ship frame before measuring, while the
            // driver's position is used as it is.
            double dist = worldPosition(copy, copy.position()).distanceToSqr(driver.position());
            if (dist < bestDist) {
                best = copy;
                bestDist = dist;
            }
        }
        return best;
    }
    
    /**
     * A live copy other than this one, the one in the preferred level if there is one.
     */
    @Nullable
    private static CarriageContraptionEntity otherLiveCopy(
        CarriageContraptionEntity entity, @Nullable Level preferredLevel
    ) {
        var carriage = entity.getCarriage();
        if (carriage == null) {
            return null;
        }
        CarriageContraptionEntity fallback = null;
        for (var dce : ((IPCarriageAccessor) carriage).ip_getEntities().values()) {
            var copy = dce == null ? null : dce.entity.get();
            if (copy == null || copy == entity || copy.isRemoved()) {
                continue;
            }
            // A copy in preferredLevel is returned at once; otherwise the last live copy seen is
            // the fallback. A null preferredLevel matches no copy.
            if (copy.level() == preferredLevel) {
                return copy;
            }
            fallback = copy;
        }
        return fallback;
    }
    
    /**
     * Moves the driver from one copy onto the other.
     */
    private static void moveControllingPlayer(
        CarriageContraptionEntity from, CarriageContraptionEntity to, UUID player
    ) {
        // The old copy is cleared only when it is a different entity still held by this same
        // driver, so another driver on it is not displaced; the new copy is set either way.
        if (from != to && from.getControllingPlayer().filter(player::equals).isPresent()) {
            from.setControllingPlayer(null);
        }
        to.setControllingPlayer(player);
    }
    
    /**
     * The position in the world, taken out of a ship's frame when it lies in one.
     */
    static Vec3 worldPosition(AbstractContraptionEntity entity, Vec3 local) {
        // frameAt gives null without Sable or when no ship frame holds that block, and the
        // position is then returned unchanged.
        IPPortalFrame frame = IPCreateTrainPortal.frameAt(entity.level(), local);
        return frame == null ? local : frame.toWorld(local);
    }
    
    static String caller() {
        // Frames 0 to 2 are getStackTrace, caller and the method that called it, so skipping 3
        // starts at that method's caller; e.g. from onStop the list starts at whoever called
        // onStop. Frames whose short class.method text contains "handler$" or "$$" are dropped,
        // and up to 6 are joined with " < ", innermost first.
        return Arrays.stream(Thread.currentThread().getStackTrace())
            .skip(3)
            .map(f -> f.getClassName().substring(f.getClassName().lastIndexOf('.') + 1) + "." + f.getMethodName())
            .filter(f -> !f.contains("handler$") && !f.contains("$$"))
            .limit(6)
            .collect(Collectors.joining(" < "));
    }
    
    static String carriageId(CarriageContraptionEntity entity) {
        Carriage carriage = entity.getCarriage();
        // Reads as the train name, '#' and the carriage id, or "?" when the entity has no
        // carriage.
        return carriage == null ? "?" : carriage.train.name.getString() + "#" + carriage.id;
    }
}
