/*
 * Keeps one hold per player on the server so that a player can drag a ship's handle from another
 * world through portals. A client request resolves a portal chain into a frame and stores the
 * hold; packet handlers then redirect the level and block that packets act on through packetLevel
 * and packetPos, and drag goals go through mapGoal. The stored frame is rebuilt when the holder
 * crosses a portal (player side composed in front) or the ship crosses one (portal composed
 * behind). A hold ends when it is released, when it cannot be followed, or when reset is called.
 */
package velretix.imm_ptl.core.compat.sable_integration;

import com.mojang.logging.LogUtils;

import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModList;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.slf4j.Logger;

import velretix.imm_ptl.core.compat.sable_straddle.IPPortalSimilarity;
import velretix.imm_ptl.core.compat.sable_straddle.IPStraddleCut;
import velretix.imm_ptl.core.portal.Portal;
import velretix.q_misc_util.api.McRemoteProcedureCall;
import velretix.q_misc_util.my_util.DQuaternion;

/**
 * Server state for handles held across portals. A hold records which ship and which block the
 * player holds, plus the frame from the player's world to the ship's world.
 */
public final class IPHandlePortals {
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * True only when both mods are loaded. Holds are added only by calls that return early when
     * this is false, so otherwise HOLDS stays empty and every lookup falls through to the player's
     * own values.
     */
    private static final boolean ACTIVE =
        ModList.get().isLoaded("simulated") && ModList.get().isLoaded("sable");

    /**
     * Class-name prefix for remote calls to the client; the method name is appended at each call,
     * as in onShipMoved below.
     */
    private static final String CLIENT =
        "velretix.imm_ptl.core.compat.sable_integration.IPHandlePortalsClient.RemoteCallables.";

    /**
     * @param stalePos the position the hold had before its ship last moved, still accepted from
     *                 packets naming the handle
     * @param frame    maps points in the player's world to the held ship's world
     */
    public record Hold(
        UUID ship,
        BlockPos pos,
        @Nullable BlockPos stalePos,
        ResourceKey<Level> playerDim,
        IPPortalSimilarity frame
    ) {
        /**
         * A null stalePos never matches, because equals with a null argument is false, so a fresh
         * hold answers only to its current position.
         */
        boolean names(BlockPos packetPos) {
            return packetPos.equals(pos) || packetPos.equals(stalePos);
        }
    }

    /**
     * Keyed by player id, so taking a new hold replaces any earlier one.
     */
    private static final Map<UUID, Hold> HOLDS = new HashMap<>();

    private IPHandlePortals() {}

    /**
     * Drops every hold.
     */
    public static void reset() {
        HOLDS.clear();
    }

    @Nullable
    private static Hold holdOf(UUID player, UUID ship) {
        Hold hold = HOLDS.get(player);
        // A hold on some other ship counts as no hold for that ship.
        return (hold != null && hold.ship().equals(ship)) ? hold : null;
    }

    /**
     * The level a packet is resolved against: the held ship's level when the packet names the
     * held handle, otherwise the player's own.
     */
    public static Level packetLevel(ServerPlayer player, BlockPos pos, Level own) {
        Hold hold = HOLDS.get(player.getUUID());
        if (hold != null && hold.names(pos)) {
            ServerLevel level = IPPhysicsStaffPortals.levelOf(player.server, hold.ship());
            // If the ship's level cannot be found, the packet falls back to the player's own
            // level.
            if (level != null) { return level; }
        }
        return own;
    }

    /**
     * The block a packet acts on. A packet naming the held handle, also by its position from
     * before the ship moved, acts on the handle's current position.
     */
    public static BlockPos packetPos(ServerPlayer player, BlockPos pos) {
        Hold hold = HOLDS.get(player.getUUID());
        // After a move, a packet that still names the old position is redirected to the current
        // one, so the client may lag one move behind.
        return (hold != null && hold.names(pos)) ? hold.pos() : pos;
    }

    /**
     * Ends the hold when the released position names its handle.
     */
    public static void onReleased(ServerPlayer player, BlockPos pos) {
        Hold hold = HOLDS.get(player.getUUID());
        if (hold != null && hold.names(pos)) {
            HOLDS.remove(player.getUUID());
        }
    }

    /**
     * The player holding the ship from another dimension, found by id; null when they are gone or
     * no longer in the hold's world. Without such a hold, {@code own}.
     */
    @Nullable
    public static Player holdingPlayer(
        ServerLevel level,
        @Nullable SubLevel ship,
        UUID player,
        @Nullable Player own
    ) {
        // With no ship, or a hold on another ship, the caller's own player is kept.
        Hold hold = ship == null ? null : holdOf(player, ship.getUniqueId());
        // A holder in the ship's own dimension needs no lookup.
        if (hold == null || hold.playerDim().equals(level.dimension())) {
            return own;
        }
        ServerPlayer found = level.getServer().getPlayerList().getPlayer(player);
        // The lookup is by id because the holder is in another level; a holder who has moved to
        // any world but the hold's gets null.
        return found != null && found.level().dimension().equals(hold.playerDim()) ? found : null;
    }

    /**
     * Maps a drag goal given in the player's world into the held ship's world.
     */
    public static void mapGoal(UUID player, SubLevel ship, Vector3d goal) {
        Hold hold = holdOf(player, ship.getUniqueId());
        if (hold != null) {
            // The goal vector is overwritten in place; without a matching hold it is left as
            // given.
            Vec3 mapped = hold.frame().mapPoint(new Vec3(goal.x, goal.y, goal.z));
            goal.set(mapped.x, mapped.y, mapped.z);
        }
    }

    /**
     * The ship a player stands on, or the far half of a straddling one.
     */
    @Nullable
    public static SubLevel standingShip(Player player, @Nullable SubLevel own) {
        if (own != null) { return own; }
        // Only used when the caller found no ship under the player.
        return IPStraddleCut.farHalfShipUnder(player, 0.2);
    }

    /**
     * A holder went through a portal. A hold taken in the world they left follows through a
     * mappable portal; otherwise it is let go.
     */
    public static void onPlayerTeleported(ServerPlayer player, ResourceKey<Level> from, Portal portal) {
        if (!ACTIVE) { return; }
        Hold hold = HOLDS.get(player.getUUID());
        if (hold == null) { return; }
        // A mappable portal taken from the hold's world keeps the hold. Every other case falls
        // through and drops it.
        if (IPPhysicsStaffPortals.isMappable(portal) && hold.playerDim().equals(from)) {
            // A point in the destination world is mapped back through the portal into the world
            // left, then through the old frame into the ship's world.
            IPPortalSimilarity through = IPPhysicsStaffPortals.mapOf(portal);
            // from the new world back through the portal, then on to the ship as before
            HOLDS.put(player.getUUID(), new Hold(
                hold.ship(), hold.pos(), hold.stalePos(), portal.getDestDim(),
                through.inverse().then(hold.frame())
            ));
            LOGGER.info(
                "[IPHandle] {} went through portal {} ({} -> {}) while holding a handle on ship {}",
                player.getGameProfile().getName(), portal.getUUID(),
                from.location(), portal.getDestDim().location(), hold.ship()
            );
            return;
        }
        // not the hold's world at all, or through a mirror: nothing can be followed
        HOLDS.remove(player.getUUID());
        LOGGER.info(
            "[IPHandle] {} went through portal {} while holding a handle on ship {}: let go ({})",
            player.getGameProfile().getName(), portal.getUUID(), hold.ship(),
            IPPhysicsStaffPortals.isMappable(portal) ? "not in the hold's world" : "mirror"
        );
    }

    /**
     * A held ship moved through a portal. Holds on it follow it and their clients are told;
     * holds whose player is gone, or whose ship went through a mirror, are dropped.
     */
    public static void onShipMoved(ServerLevel src, ServerLevel dst, UUID shipId, Portal portal, IPSableBridge.Moved moved) {
        if (!ACTIVE) { return; }
        // An explicit iterator lets holds be removed and replaced while the map is being walked.
        var it = HOLDS.entrySet().iterator();
        while (it.hasNext()) {
            var entry = it.next();
            Hold hold = entry.getValue();
            if (!hold.ship().equals(shipId)) { continue; }
            ServerPlayer player = src.getServer().getPlayerList().getPlayer(entry.getKey());
            // holder's space to the ship's old dimension, then out through the portal to the new one
            if (player == null || !IPPhysicsStaffPortals.isMappable(portal)) {
                it.remove();
                continue;
            }
            IPPortalSimilarity through = IPPhysicsStaffPortals.mapOf(portal);
            // The handle's position is moved by the ship's block shift, and the old position is
            // kept as stalePos. For example, pos (10,64,3) with shift (100,0,0) gives pos
            // (110,64,3) and stalePos (10,64,3). The frame gains the portal map at its end, after
            // the path into the ship's old world.
            entry.setValue(new Hold(
                shipId, hold.pos().offset(moved.shift()), hold.pos(), hold.playerDim(),
                hold.frame().then(through)
            ));
            // the holder's client follows the move with its own hold
            Quaterniondc q = through.rotation();
            // The rotation goes out as a DQuaternion and the client rebuilds the similarity from
            // origin, dest, rotation and scale.
            McRemoteProcedureCall.tellClientToInvoke(
                player,
                CLIENT + "onShipMoved",
                shipId, dst.dimension(), moved.shift(),
                through.origin(), through.dest(), new DQuaternion(q.x(), q.y(), q.z(), q.w()),
                through.scale()
            );
            LOGGER.info(
                "[IPHandle] {}'s hold of a handle on ship {} follows it to {}",
                player.getGameProfile().getName(), shipId, dst.dimension().location()
            );
        }
    }

    public static final class RemoteCallables {
        private RemoteCallables() {}

        public static void hold(ServerPlayer player, UUID ship, ResourceKey<Level> shipDim, BlockPos pos, CompoundTag chain) {
            if (!ACTIVE) { return; }
            // Any earlier hold is dropped first, so a request refused below leaves the player
            // holding nothing.
            HOLDS.remove(player.getUUID());
            ListTag links = chain.getList("links", Tag.TAG_COMPOUND);
            ServerLevel shipLevel = player.server.getLevel(shipDim);
            // The ship must exist in the named level, and a chain of more than two portal links is
            // refused.
            if (shipLevel == null || !IPPhysicsStaffPortals.hasShip(shipLevel, ship) || links.size() > 2) { return; }
            // resolve the named portal chain in this world. An empty chain is a same-level hold
            // and maps by identity.
            IPPortalSimilarity frame;
            if (links.isEmpty()) {
                // An empty chain is accepted only when the ship is in the player's own level;
                // otherwise the frame stays null and the request is refused.
                frame = (shipLevel == player.level()) ? IPPortalSimilarity.IDENTITY : null;
            }
            else {
                frame = IPPhysicsStaffPortals.resolve(player, shipLevel, links);
            }
            if (frame == null) {
                LOGGER.info(
                    "[IPHandle] {} cannot hold a handle on ship {} of {} through the portals named: they do not lead there",
                    player.getGameProfile().getName(), ship, shipDim.location()
                );
                return;
            }
            // The new hold starts with no stale position and records the player's current
            // dimension.
            HOLDS.put(player.getUUID(), new Hold(
                ship, pos, null, player.level().dimension(), frame
            ));
            if (!links.isEmpty()) {
                LOGGER.info(
                    "[IPHandle] {} holds a handle on ship {} of {} from {} through {} portal(s)",
                    player.getGameProfile().getName(), ship, shipDim.location(),
                    player.level().dimension().location(), links.size()
                );
            }
        }
    }
}
