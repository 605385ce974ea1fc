/*
 * The client side of crossing portals: after each client tick, when the local player's eye moved
 * through a teleporting portal of its world, the player is put where the portal maps the eye, in
 * the destination's client world, turned with the portal.
 */
package velretix.imm_ptl.core.teleportation;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;

import org.jetbrains.annotations.Nullable;

import velretix.imm_ptl.core.ClientWorldLoader;
import velretix.imm_ptl.core.IPGlobal;
import velretix.imm_ptl.core.McHelper;
import velretix.imm_ptl.core.compat.IPFoliageCompat;
import velretix.imm_ptl.core.compat.IPPortalLookup;
import velretix.imm_ptl.core.compat.sable_integration.IPPhysicsStaffHooks;
import velretix.imm_ptl.core.ducks.IEEntity;
import velretix.imm_ptl.core.portal.Portal;
import velretix.q_misc_util.api.McRemoteProcedureCallClient;
import velretix.imm_ptl.core.render.IPFrustumCapture;

/**
 * Moves the local player through portals on the client: after every client tick it compares the
 * player's eye with where it was after the previous tick. When that path crossed a teleporting
 * portal of the same world, the first such portal found takes the player through. The only state
 * kept between ticks is lastEyePos and lastDimension, and lastEyePos is cleared while there is no
 * player or level, so the next tick only records. teleportPlayer maps eye and motion through the
 * portal, then either switches client worlds through changePlayerDimension or moves within the
 * world, and then tells the server.
 */
public final class ClientTeleportationManager {
    /**
     * Eye position stored at the end of the previous tick; null means there is nothing to compare
     * with yet.
     */
    @Nullable
    private static Vec3 lastEyePos;
    /**
     * A crossing is only looked for while the player is still in this dimension, so a world change
     * made some other way is not read as a walk through a portal.
     */
    @Nullable
    private static ResourceKey<Level> lastDimension;

    private ClientTeleportationManager() {
    }

    /**
     * Each call adds one more listener, so this must run once or tick would run several times per
     * client tick.
     */
    public static void init() {
        NeoForge.EVENT_BUS.addListener(IPGlobal.PostClientTickEvent.class, e -> tick());
    }

    private static void tick() {
        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer player = minecraft.player;
        if (player == null || minecraft.level == null) {
            lastEyePos = null;
            return;
        }
        Vec3 eye = player.getEyePosition();
        if (lastEyePos != null && lastDimension == player.level().dimension()) {
            Portal portal = crossedPortal(player, lastEyePos, eye);
            if (portal != null) {
                teleportPlayer(player, portal, eye);
            }
        }
        // Read again instead of reusing eye, because a teleport above moved the player; the next
        // tick then starts on the destination side and does not cross back.
        lastEyePos = player.getEyePosition();
        lastDimension = player.level().dimension();
    }

    @Nullable
    private static Portal crossedPortal(LocalPlayer player, Vec3 from, Vec3 to) {
        // A path along one axis would give a flat box, so it is grown by one block before the
        // lookup; isMovedThroughPortal then decides the real crossing.
        AABB path = new AABB(from, to).inflate(1);
        return IPPortalLookup.touching(player.level(), path, portal ->
            portal.isTeleportable() && portal.getDestDim() != null && portal.canTeleportEntity(player)
                && portal.isMovedThroughPortal(from, to)
        ).stream().findFirst().orElse(null);
    }

    private static void teleportPlayer(LocalPlayer player, Portal portal, Vec3 eye) {
        ClientLevel from = (ClientLevel) player.level();
        // Null when the destination world is not loaded on this client, and the player then stays
        // where it is.
        ClientLevel to = ClientWorldLoader.getWorld(portal.getDestDim());
        if (to == null) {
            return;
        }
        Vec3 newEyePos = portal.transformPoint(eye);
        player.setDeltaMovement(portal.transformLocalVec(player.getDeltaMovement()));
        McHelper.turnThroughPortal(player, portal);
        if (to != from) {
            changePlayerDimension(player, from, to, newEyePos);
        } else {
            // The feet are the mapped eye minus the eye offset, for example an eye at y 65.62 with
            // offset 1.62 gives feet at y 64.
            Vec3 feet = newEyePos.subtract(McHelper.getEyeOffset(player));
            McHelper.setPosAndLastTickPos(player, feet, feet);
            McHelper.updateBoundingBox(player);
        }
        // Sends the eye from before the move, so the server can check the same crossing from its
        // own data.
        McRemoteProcedureCallClient.tellServerToInvoke(
            "velretix.imm_ptl.core.teleportation.ServerTeleportationManager.RemoteCallables.onPlayerTeleportedInClient",
            portal.getUUID(), eye);
        IPPhysicsStaffHooks.onClientPlayerTeleported(portal);
        IPFrustumCapture.onPlayerCrossed(portal);
    }

    /**
     * Moves the local player from one client world into another, with the eye at the position;
     * the client then is in the new world.
     */
    public static void changePlayerDimension(LocalPlayer player, ClientLevel fromWorld, ClientLevel toWorld, Vec3 newEyePos) {
        Minecraft minecraft = Minecraft.getInstance();
        Vec3 feet = newEyePos.subtract(McHelper.getEyeOffset(player));
        // The player leaves the old world before its world field changes and before the new world
        // adds it.
        fromWorld.onEntityRemoved(player);
        ((IEEntity) player).ip_setWorld(toWorld);
        toWorld.addFreshEntity(player);
        minecraft.level = toWorld;
        // With no renderer loaded for the destination, the current renderer is kept.
        if (ClientWorldLoader.getWorldRenderer(toWorld.dimension()) != null) {
            minecraft.levelRenderer = ClientWorldLoader.getWorldRenderer(toWorld.dimension());
        }
        McHelper.setPosAndLastTickPos(player, feet, feet);
        McHelper.updateBoundingBox(player);
        IPFoliageCompat.onPlayerChangeDimensionClient(fromWorld.dimension());
    }
}
