/*
 * Checks that the camera of a rider in the nether is set just past the plane z = 0, in front of
 * the eye, so the frame looks through a portal back toward the overworld. The rider sits on a
 * straddling ship whose eye has passed that plane. The test teleports the player to the nether,
 * builds the ship in the overworld, places a return portal and a seat, and begins the seat session
 * by remote call. The finally block then undoes these steps so the player ends back in the
 * overworld.
 */
package velretix.imm_ptl.core.compat.sable_straddle.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.ryanhcode.sable.sublevel.ClientSubLevel;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

import velretix.imm_ptl.core.ClientWorldLoader;
import velretix.imm_ptl.core.TestGame;
import velretix.imm_ptl.core.TestShips;
import velretix.imm_ptl.core.portal.Portal;
import velretix.imm_ptl.core.teleportation.ServerTeleportationManager;
import velretix.q_misc_util.api.McRemoteProcedureCall;
import velretix.q_misc_util.my_util.DQuaternion;

/**
 * The camera of a player seated on a straddling ship's far half whose eye has passed the plane, in
 * the game started with Sable (a JVM of its own, see mod/pom.xml).
 */
@Tag("sable")
class IPStraddleSeatViewSableTest {
    @Test
    void theCameraOfARiderWhoseEyePassedThePlaneIsPulledBackToLookThroughThePortal() {
        ServerPlayer server = TestGame.get().player();
        // The server moves the player to the nether and the client joins after it, so
        // minecraft.level below is the nether.
        ServerTeleportationManager.of(server.server).forceTeleportPlayer(server, Level.NETHER, new Vec3(200.5, 79, -0.5));
        Minecraft minecraft = Minecraft.getInstance();
        minecraft.joinLocalServer(server);
        ClientLevel nether = minecraft.level;
        // The ship stands in the overworld; its straddle comes out of the plane z = 0 here.
        ClientSubLevel ship = TestShips.clientStraddle(ClientWorldLoader.getWorld(Level.OVERWORLD), Level.NETHER, 100_096, DQuaternion.identity);
        // The return portal sits at z = 0 in the nether, spanning x and y, 4 by 4, and leads to
        // (0.5, 80.5, -1.5) in the overworld.
        Portal back = new Portal(Portal.ENTITY_TYPE, nether);
        back.setOriginPos(new Vec3(200.5, 80.5, 0));
        back.setOrientation(new Vec3(1, 0, 0), new Vec3(0, 1, 0));
        back.setSize(4, 4);
        back.setDestDim(Level.OVERWORLD);
        back.setDestination(new Vec3(0.5, 80.5, -1.5));
        nether.addFreshEntity(back);
        // A block display serves as the seat at the player's own spot; riding it is what ties the
        // player to the seat session.
        Entity seat = EntityType.BLOCK_DISPLAY.create(nether);
        seat.moveTo(200.5, 79, -0.5);
        nether.addFreshEntity(seat);
        minecraft.player.startRiding(seat, true);
        // The client is told to begin a seat session that links this seat to the ship in the
        // overworld.
        McRemoteProcedureCall.tellClientToInvoke(server,
            "velretix.imm_ptl.core.compat.sable_straddle.client.IPStraddleSeatsClient.RemoteCallables.begin",
            seat.getUUID(), ship.getUniqueId(), Level.OVERWORLD, new Vec3(100_096 * 16 + 0.5, 65, 0.5),
            new Vec3(0.5, 80.5, -1.5), new Vec3(200.5, 80.5, 0), DQuaternion.identity, 1.0);
        try {
            Camera camera = minecraft.gameRenderer.getMainCamera();
            // Partial tick 1 matches the getEyePosition(1f) used for the expected point below.
            camera.setup(nether, minecraft.player, false, false, 1f);

            // The camera keeps the eye's x and y; only z moves, to 0.05.
            Vec3 eye = minecraft.player.getEyePosition(1f);
            // Just past the plane, in front of the eye, so the frame looks through the portal.
            assertEquals(0, new Vec3(eye.x, eye.y, 0.05).distanceTo(camera.getPosition()), 1e-9);
        } finally {
            // The session is ended before the player dismounts. Then the portal is removed, and
            // the player is sent to the overworld and rejoined so the client level is the
            // overworld again.
            McRemoteProcedureCall.tellClientToInvoke(server,
                "velretix.imm_ptl.core.compat.sable_straddle.client.IPStraddleSeatsClient.RemoteCallables.end", seat.getUUID());
            minecraft.player.stopRiding();
            back.discard();
            ServerTeleportationManager.of(server.server).forceTeleportPlayer(server, Level.OVERWORLD, new Vec3(0.5, 64, 0.5));
            minecraft.joinLocalServer(server);
        }
    }
}
