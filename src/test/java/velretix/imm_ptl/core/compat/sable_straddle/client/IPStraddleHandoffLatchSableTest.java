package velretix.imm_ptl.core.compat.sable_straddle.client;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import dev.ryanhcode.sable.api.sublevel.ClientSubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3d;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

import velretix.imm_ptl.core.ClientWorldLoader;
import velretix.imm_ptl.core.TestGame;
import velretix.q_misc_util.api.McRemoteProcedureCall;
import velretix.q_misc_util.my_util.DQuaternion;

/**
 * With Sable, the copy of a ship handing off through a portal is held when its slot is removed,
 * and let go on the client tick after its copy in the destination world has render data.
 */
@Tag("sable")
class IPStraddleHandoffLatchSableTest {
    @Test
    void theOldCopyIsKeptUntilTheNewOneIsBuilt() {
        ServerPlayer player = TestGame.get().player();
        Minecraft minecraft = Minecraft.getInstance();
        minecraft.joinLocalServer(player);
        ClientLevel level = minecraft.level;
        ClientLevel nether = ClientWorldLoader.getWorld(Level.NETHER);
        int plotChunkX = 100_093;
        Pose3d pose = new Pose3d();
        pose.position().set(0, 80, -2);
        pose.rotationPoint().set(plotChunkX * 16, 64, 0);
        BoundingBox3d blocks = new BoundingBox3d(plotChunkX * 16, 64, 0, plotChunkX * 16 + 4, 68, 4);
        UUID id = UUID.randomUUID();
        ClientSubLevel ship = new ClientSubLevel(level, id, new ChunkPos(plotChunkX, 0), 4, blocks, pose);
        ClientSubLevelContainer here = new ClientSubLevelContainer(level);
        here.addSubLevel(ship);
        McRemoteProcedureCall.tellClientToInvoke(player,
            "velretix.imm_ptl.core.compat.sable_straddle.client.IPStraddleClientSessions.RemoteCallables.begin",
            id, level.dimension(), UUID.randomUUID(), Level.NETHER, new Vec3(2, 82, 0), new Vec3(0, 0, 1),
            new Vec3(1, 0, 0), new Vec3(0, 1, 0), 2.0, 2.0, new Vec3(200, 82, 0), DQuaternion.identity, 1.0);

        assertTrue(IPStraddleHandoffLatch.deferRemoval(level, plotChunkX, 0));
        ClientSubLevel copy = new ClientSubLevel(nether, id, new ChunkPos(plotChunkX, 0), 4, blocks, pose);
        new ClientSubLevelContainer(nether).addSubLevel(copy);
        minecraft.tick();
        assertTrue(IPStraddleHandoffLatch.isPending(id));
        assertSame(ship, here.getSubLevel(plotChunkX, 0));

        copy.updateRenderData();
        minecraft.tick();
        assertFalse(IPStraddleHandoffLatch.isPending(id));
        assertNull(here.getSubLevel(plotChunkX, 0));
    }
}
