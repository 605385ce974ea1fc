package velretix.imm_ptl.core.compat.sable_straddle.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.UUID;

import dev.ryanhcode.sable.api.sublevel.ClientSubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3d;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

import velretix.imm_ptl.core.ClientWorldLoader;
import velretix.imm_ptl.core.TestGame;
import velretix.imm_ptl.core.mixin.client.particle.IEParticle;
import velretix.q_misc_util.api.McRemoteProcedureCall;
import velretix.q_misc_util.my_util.DQuaternion;

/**
 * With Sable the client moves particles that crossed a straddling ship's aperture into the
 * destination world, each client tick, at the place the portal maps them to.
 */
@Tag("sable")
class IPStraddleParticlesSableTest {
    @Test
    void aParticlePastTheApertureMovesToTheDestinationWorld() {
        ServerPlayer player = TestGame.get().player();
        Minecraft minecraft = Minecraft.getInstance();
        minecraft.joinLocalServer(player);
        ClientLevel level = minecraft.level;
        ClientLevel nether = ClientWorldLoader.getWorld(Level.NETHER);
        int plotX = 100_092 * 16;
        Pose3d pose = new Pose3d();
        pose.position().set(0, 80, -2);
        pose.rotationPoint().set(plotX, 64, 0);
        ClientSubLevel ship = new ClientSubLevel(level, UUID.randomUUID(), new ChunkPos(100_092, 0), 4,
            new BoundingBox3d(plotX, 64, 0, plotX + 4, 68, 4), pose);
        new ClientSubLevelContainer(level).addSubLevel(ship);
        McRemoteProcedureCall.tellClientToInvoke(player,
            "velretix.imm_ptl.core.compat.sable_straddle.client.IPStraddleClientSessions.RemoteCallables.begin",
            ship.getUniqueId(), level.dimension(), UUID.randomUUID(), Level.NETHER, new Vec3(2, 82, 0),
            new Vec3(0, 0, 1), new Vec3(1, 0, 0), new Vec3(0, 1, 0), 2.0, 2.0, new Vec3(200, 82, 0),
            DQuaternion.identity, 1.0);
        Particle before = new Particle(level, 2, 82, -1) {
        };
        Particle past = new Particle(level, 2, 82, 1) {
        };
        minecraft.particleEngine.add(before);
        minecraft.particleEngine.add(past);

        minecraft.tick();

        assertSame(level, ((IEParticle) before).portal_getWorld());
        assertSame(nether, ((IEParticle) past).portal_getWorld());
        AABB box = past.getBoundingBox();
        assertEquals(0, new Vec3(box.getCenter().x, box.minY, box.getCenter().z).distanceTo(new Vec3(200, 82, 1)), 1e-6);
    }
}
