package velretix.imm_ptl.core.compat.sable_straddle.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import dev.ryanhcode.sable.api.sublevel.ClientSubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3d;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

import velretix.imm_ptl.core.TestGame;
import velretix.q_misc_util.api.McRemoteProcedureCall;
import velretix.q_misc_util.my_util.DQuaternion;

/**
 * A ship straddling a portal as the client draws it: the server's remote calls open and close the
 * client's session, and while it is open the ship is cut at the portal plane.
 */
class IPStraddleRenderTest {
    private static final String SESSIONS = "velretix.imm_ptl.core.compat.sable_straddle.client.IPStraddleClientSessions.RemoteCallables.";

    @Test
    void aStraddlingShipIsCutAtThePortalPlaneWhileTheServerSaysItStraddles() {
        ServerPlayer player = TestGame.get().player();
        Minecraft.getInstance().joinLocalServer(player);
        ClientLevel level = Minecraft.getInstance().level;
        // A 4-block ship whose plot corner stands at (0, 80, -2): it spans z -2 to 2 in the world.
        int plotX = 100_090 * 16;
        Pose3d pose = new Pose3d();
        pose.position().set(0, 80, -2);
        pose.rotationPoint().set(plotX, 64, 0);
        ClientSubLevel ship = new ClientSubLevel(level, UUID.randomUUID(), new ChunkPos(100_090, 0), 4,
            new BoundingBox3d(plotX, 64, 0, plotX + 4, 68, 4), pose);
        new ClientSubLevelContainer(level).addSubLevel(ship);
        UUID portal = UUID.randomUUID();
        BlockPos behind = new BlockPos(plotX + 1, 65, 0);
        BlockPos past = new BlockPos(plotX + 1, 65, 3);
        assertNull(IPStraddleRender.planeFor(ship));

        // A portal at z = 0 facing +z, into the nether.
        McRemoteProcedureCall.tellClientToInvoke(player, SESSIONS + "begin", ship.getUniqueId(), level.dimension(), portal,
            Level.NETHER, new Vec3(2, 82, 0), new Vec3(0, 0, 1), new Vec3(1, 0, 0), new Vec3(0, 1, 0), 2.0, 2.0,
            new Vec3(200, 82, 0), DQuaternion.identity, 1.0);
        IPStraddleRender.KeepPlane plane = IPStraddleRender.planeFor(ship);
        assertEquals(new Vec3(2, 82, 0), plane.point());
        assertEquals(0, plane.normal().distanceTo(new Vec3(0, 0, -1)), 1e-9);
        assertTrue(IPStraddleRender.keepsBlockEntity(ship, behind));
        assertFalse(IPStraddleRender.keepsBlockEntity(ship, past));

        // Ended without a hand-off, the session still draws for a moment (retired), not as open.
        McRemoteProcedureCall.tellClientToInvoke(player, SESSIONS + "end", ship.getUniqueId(), portal, false);
        assertEquals(1, IPStraddleClientSessions.renderSessionsOf(ship).size());
        assertFalse(IPStraddleClientSessions.mayBeHandingOff(ship));
    }
}
