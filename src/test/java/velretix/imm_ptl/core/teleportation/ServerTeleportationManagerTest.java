/*
 * Checks server-side teleports. An ender pearl landing in the nether moves its owner there as the
 * same player object. Cancelling EntityTravelToDimensionEvent keeps the owner in place. A pearl
 * crossing a portal is carried to the nether. A scaling portal scales the player and places the
 * eye where it maps it. A portal turned 180 degrees turns the player's yaw on both client and
 * server. A listener registered once and gated by a static flag drives the cancellation.
 */
package velretix.imm_ptl.core.teleportation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.projectile.ThrownEnderpearl;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityTravelToDimensionEvent;

import org.junit.jupiter.api.Test;

import velretix.imm_ptl.core.ScaleUtils;
import velretix.imm_ptl.core.TestGame;
import velretix.imm_ptl.core.portal.Portal;
import velretix.imm_ptl.core.render.PortalViewScene;
import velretix.q_misc_util.my_util.DQuaternion;

class ServerTeleportationManagerTest {
    /**
     * Read by the class-wide listener; set only inside a try whose finally clears it, so other
     * tests' travel is not cancelled.
     */
    private static boolean refuseTravel;

    static {
        // Registered once when the class loads and left on the bus; it cancels only while
        // refuseTravel is set.
        NeoForge.EVENT_BUS.addListener(EntityTravelToDimensionEvent.class, event -> {
            if (refuseTravel) {
                event.setCanceled(true);
            }
        });
    }

    private final MinecraftServer server = TestGame.get().server();
    private final ServerPlayer player = TestGame.get().player();
    private final ServerLevel nether = server.getLevel(Level.NETHER);

    private ThrownEnderpearl throwIntoNether() {
        // The owner starts in the overworld so the pearl's landing has to cross dimensions.
        ServerTeleportationManager.of(server).forceTeleportPlayer(player, Level.OVERWORLD, new Vec3(0.5, 64, 0.5));
        // Flag 3 both updates neighbours and sends the change to clients.
        nether.setBlock(new BlockPos(5, 60, 5), Blocks.STONE.defaultBlockState(), 3);
        ThrownEnderpearl pearl = new ThrownEnderpearl(ThrownEnderpearl.TYPE, nether);
        pearl.setOwner(player);
        pearl.setPos(5.5, 61.5, 5.5);
        // The pearl starts half a block above the stone's top at y 61 and moves down one block per
        // tick, so it hits the stone on the next tick.
        pearl.setDeltaMovement(new Vec3(0, -1, 0));
        nether.addFreshEntity(pearl);
        return pearl;
    }

    @Test
    void anEnderPearlInAnotherDimensionTakesItsOwnerThereAsTheSamePlayer() {
        ThrownEnderpearl pearl = throwIntoNether();
        server.tickServer();

        assertTrue(pearl.isRemoved());
        assertSame(nether, player.level());
        assertSame(player, nether.getEntity(player.getUUID()));
        // The owner ends at the pearl's last position, (5.5, 61.5, 5.5).
        assertEquals(new Vec3(5.5, 61.5, 5.5), player.position());
    }

    @Test
    void aCancelledTravelLeavesTheOwnerWhereItWas() {
        throwIntoNether();
        refuseTravel = true;
        try {
            server.tickServer();
        } finally {
            refuseTravel = false;
        }
        // The cancelled travel left the owner in the overworld.
        assertSame(server.overworld(), player.level());
    }

    @Test
    void aPearlFlyingThroughAPortalIsCarriedIntoTheNether() {
        Portal portal = PortalViewScene.portal(server.overworld(), new Vec3(0, 70, 0), Level.NETHER, new Vec3(1000, 70, 0));
        ThrownEnderpearl pearl = new ThrownEnderpearl(ThrownEnderpearl.TYPE, server.overworld());
        pearl.setPos(0.5, 70, 0.5);
        // Moving one block toward -z from z 0.5 crosses the portal plane at z 0 within one tick.
        pearl.setDeltaMovement(new Vec3(0, 0, -1));
        server.overworld().addFreshEntity(pearl);
        server.tickServer();
        portal.discard();

        assertTrue(pearl.isRemoved());
        // The portal's +1000 x offset maps the crossing to (1000.5, 70, -0.5).
        assertEquals(new Vec3(1000.5, 70, -0.5), nether.getEntity(pearl.getUUID()).position());
    }

    @Test
    void aPlayerThroughAScalingPortalIsScaledByItWithItsEyeWhereThePortalMapsIt() {
        Portal portal = PortalViewScene.portal(server.overworld(), new Vec3(0, 70, 0), Level.NETHER, new Vec3(1000, 70, 0));
        portal.setScaling(2);
        // Without this flag, the scaling would change only the mapped position, not the player's
        // size.
        portal.setTeleportChangesScale(true);
        ServerTeleportationManager.of(server).forceTeleportPlayer(player, Level.OVERWORLD, new Vec3(0.5, 69, -0.5));
        Vec3 mapped = portal.transformPoint(player.getEyePosition());
        // Stands in for the client reporting its crossing, passing the current eye position as the
        // point that went through.
        ServerTeleportationManager.RemoteCallables.onPlayerTeleportedInClient(player, portal.getUUID(), player.getEyePosition());
        portal.discard();
        double scale = ScaleUtils.getIPortalScaling(player);
        Vec3 eye = player.getEyePosition();
        // The scale and eye are read first, then the scaling is reset so later tests start at
        // scale 1.
        ScaleUtils.setAttributePortalScaling(player, 1);

        assertSame(nether, player.level());
        assertEquals(2.0, scale);
        assertEquals(0, eye.distanceTo(mapped), 1e-6, "the eye where the portal maps it, at the new scale");
    }

    /** Walked through a portal turned 180° facing into it, the player (client and server) faces on away from it. */
    @Test
    void aPlayerThroughATurnedPortalTurnsWithIt() {
        Portal portal = PortalViewScene.portal(server.overworld(), new Vec3(0, 70, 0), Level.OVERWORLD, new Vec3(1000, 70, 0));
        // Turns the destination 180 degrees about the vertical axis.
        portal.setRotation(DQuaternion.rotationByDegrees(new Vec3(0, 1, 0), 180));
        ServerTeleportationManager.of(server).forceTeleportPlayer(player, Level.OVERWORLD, new Vec3(0.5, 69, 1.5));
        // The player faces yaw 180 (-z) at z 1.5, ticks, and then steps to z -0.5, crossing the
        // portal plane at z 0.
        TestGame.run("/tp 0.5 69 1.5 180 0", "tick", "/tp 0.5 69 -0.5 180 0", "tick");
        portal.discard();
        Vec3 at = player.position();
        float[] yaws = {Minecraft.getInstance().player.getYRot(), player.getYRot()};
        // The player is returned to spawn before the asserts, so a failure still leaves the next
        // test a known start.
        ServerTeleportationManager.of(server).forceTeleportPlayer(player, Level.OVERWORLD, new Vec3(0.5, 64, 0.5));
        TestGame.run("/tp 0.5 64 0.5 0 0");

        // Relative to the origin (0, 70, 0), the point (0.5, 69, -0.5) is (0.5, -1, -0.5). Turned
        // 180 degrees it becomes (-0.5, -1, 0.5), and added to (1000, 70, 0) it gives (999.5, 69,
        // 0.5).
        assertEquals(0, at.distanceTo(new Vec3(999.5, 69, 0.5)), 1e-9, "carried to the turned place");
        // Yaw 180 turned by 180 degrees is 360, which is 0.
        assertEquals(0, yaws[0], 1e-4, "the client's yaw");
        assertEquals(0, yaws[1], 1e-4, "the server's yaw");
    }
}
