/*
 * Moves entities between places and dimensions on the server without the vanilla respawn screen:
 * a player stays the same object, another entity comes back as its copy in the new level, and a
 * vehicle takes its passengers along.
 */
package velretix.imm_ptl.core.teleportation;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.portal.DimensionTransition;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModList;

import com.google.common.collect.Lists;

import org.jetbrains.annotations.Nullable;

import velretix.imm_ptl.core.McHelper;
import velretix.imm_ptl.core.ScaleUtils;
import velretix.imm_ptl.core.compat.IPPortalLookup;
import velretix.imm_ptl.core.compat.sable_integration.IPPhysicsStaffHooks;
import velretix.imm_ptl.core.portal.Portal;
import velretix.q_misc_util.MiscHelper;

public class ServerTeleportationManager {
    private static final Map<MinecraftServer, ServerTeleportationManager> INSTANCES = new WeakHashMap<>();

    private final MinecraftServer server;

    private ServerTeleportationManager(MinecraftServer server) {
        this.server = server;
    }

    public static synchronized ServerTeleportationManager of(MinecraftServer server) {
        return INSTANCES.computeIfAbsent(server, ServerTeleportationManager::new);
    }

    public void forceTeleportPlayer(ServerPlayer player, ResourceKey<Level> dimension, Vec3 feetPos) {
        forceTeleportPlayer(player, dimension, feetPos, true);
    }

    /**
     * Puts the player's feet at the position in the dimension; nothing happens when the dimension
     * has no level.
     */
    public void forceTeleportPlayer(ServerPlayer player, ResourceKey<Level> dimension, Vec3 feetPos, boolean retry) {
        ServerLevel to = server.getLevel(dimension);
        if (to == null) {
            return;
        }
        player.stopRiding();
        player.teleportTo(to, feetPos.x, feetPos.y, feetPos.z, player.getYRot(), player.getXRot());
    }

    /**
     * Puts the player's eye at the position in the dimension.
     */
    public void teleportPlayer(ServerPlayer player, ResourceKey<Level> dimension, Vec3 eyePos) {
        forceTeleportPlayer(player, dimension, eyePos.subtract(McHelper.getEyeOffset(player)));
    }

    /**
     * The player went through the portal with its eye at the position: the eye is put where the
     * portal maps it at the player's new scale, the player turned with it, a portal that changes scale rescales the player, and, with Sable, the integrations that follow a player across portals hear
     * of the crossing.
     */
    public void teleportPlayerThroughPortal(ServerPlayer player, Portal portal, Vec3 eyePos) {
        ResourceKey<Level> from = player.level().dimension();
        McHelper.turnThroughPortal(player, portal);
        ScaleUtils.onServerEntityTeleported(player, portal);
        teleportPlayer(player, portal.getDestDim(), portal.transformPoint(eyePos));
        if (ModList.get().isLoaded("sable")) {
            IPPhysicsStaffHooks.onServerPlayerTeleported(player, from, portal);
        }
    }

    /**
     * After a server tick: each non-player entity whose eye moved through a portal this tick (from
     * where it was at the tick's start) is sent through it; players cross from their clients.
     */
    public void tick() {
        for (ServerLevel level : server.getAllLevels()) {
            for (Entity entity : Lists.newArrayList(level.getAllEntities())) {
                if (entity instanceof ServerPlayer) {
                    continue;
                }
                Vec3 from = new Vec3(entity.xo, entity.yo, entity.zo).add(McHelper.getEyeOffset(entity));
                Vec3 to = entity.getEyePosition();
                IPPortalLookup.touching(level, new AABB(from, to).inflate(1), portal ->
                    portal.canTeleportEntity(entity) && portal.isMovedThroughPortal(from, to)
                ).stream().findFirst().ifPresent(portal -> startTeleportingRegularEntity(portal, entity));
            }
        }
    }

    /**
     * Sends a non-player entity through the portal, keeping its motion turned and scaled; a portal
     * that changes scale rescales it.
     */
    public void startTeleportingRegularEntity(Portal portal, Entity entity) {
        if (!portal.canTeleportEntity(entity) || portal.getDestDim() == null) {
            return;
        }
        Vec3 motion = portal.transformLocalVec(entity.getDeltaMovement());
        Entity moved = teleportRegularEntityTo(entity, portal.getDestDim(), portal.transformPoint(entity.position()));
        if (moved != null) {
            moved.setDeltaMovement(motion);
            ScaleUtils.onServerEntityTeleported(moved, portal);
        }
    }

    /**
     * Moves the vehicle with its passengers; null when the move failed.
     */
    @Nullable
    public Entity teleportVehicleAcrossDimensions(Entity vehicle, ResourceKey<Level> dimension, Vec3 pos) {
        List<Entity> passengers = vehicle.getPassengers();
        passengers.forEach(Entity::stopRiding);
        Entity moved = teleportRegularEntityTo(vehicle, dimension, pos);
        if (moved == null) {
            return null;
        }
        for (Entity passenger : passengers) {
            Entity movedPassenger = teleportEntityGeneral(passenger, pos, (ServerLevel) moved.level());
            if (movedPassenger != null) {
                movedPassenger.startRiding(moved);
            }
        }
        return moved;
    }

    /**
     * Moves a non-player entity; across dimensions the result is its copy in the new level, null
     * when that failed.
     */
    @Nullable
    public static Entity teleportRegularEntityTo(Entity entity, ResourceKey<Level> dimension, Vec3 pos) {
        if (entity.level().dimension() == dimension) {
            entity.teleportTo(pos.x, pos.y, pos.z);
            return entity;
        }
        MinecraftServer server = entity.getServer();
        ServerLevel to = server == null ? null : server.getLevel(dimension);
        if (to == null) {
            return null;
        }
        return entity.changeDimension(new DimensionTransition(to, pos, entity.getDeltaMovement(), entity.getYRot(), entity.getXRot()));
    }

    /**
     * Moves any entity to the position in the level: a player as itself, anything else as
     * teleportRegularEntityTo does.
     */
    @Nullable
    public static Entity teleportEntityGeneral(Entity entity, Vec3 pos, ServerLevel level) {
        if (entity instanceof ServerPlayer player) {
            of(MiscHelper.getServer() != null ? MiscHelper.getServer() : level.getServer())
                .forceTeleportPlayer(player, level.dimension(), pos);
            return player;
        }
        return teleportRegularEntityTo(entity, level.dimension(), pos);
    }

    public static final class RemoteCallables {
        private RemoteCallables() {
        }

        /** The player's client went through the portal of its world with this id, its eye at the position. */
        public static void onPlayerTeleportedInClient(ServerPlayer player, UUID portalId, Vec3 eyePos) {
            // The eye must be the player's own, and the portal on its way there since the last tick.
            Vec3 lastEye = new Vec3(player.xo, player.yo, player.zo).add(McHelper.getEyeOffset(player));
            if (player.level().getEntity(portalId) instanceof Portal portal && portal.getDestDim() != null
                && portal.canTeleportEntity(player) && player.getBoundingBox().inflate(1).contains(eyePos)
                && portal.getBoundingBox().intersects(new AABB(lastEye, eyePos).inflate(1))) {
                of(player.server).teleportPlayerThroughPortal(player, portal, eyePos);
            }
        }
    }
}
