package velretix.imm_ptl.core.compat.sable_straddle.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Set;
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

import toni.sodiumdynamiclights.DynamicLightSource;
import toni.sodiumdynamiclights.SodiumDynamicLights;

import velretix.imm_ptl.core.TestGame;
import velretix.imm_ptl.core.compat.IPDynLightsSuppression;
import velretix.q_misc_util.api.McRemoteProcedureCall;
import velretix.q_misc_util.my_util.DQuaternion;

/**
 * With Sable and both dynamic-lights mods, a light on the cut side of a straddling ship adds no
 * light in the ship's own world from the next frame on; a light on the kept side still does.
 */
@Tag("sable-lights")
class IPStraddleDynLightsTest {
    private record Light(double x, double y, double z) implements DynamicLightSource {
        @Override
        public double sdl$getDynamicLightX() {
            return x;
        }

        @Override
        public double sdl$getDynamicLightY() {
            return y;
        }

        @Override
        public double sdl$getDynamicLightZ() {
            return z;
        }

        @Override
        public int sdl$getLuminance() {
            return 15;
        }
    }

    @Test
    void aLightOnTheCutSideIsSuppressed() {
        ServerPlayer player = TestGame.get().player();
        Minecraft minecraft = Minecraft.getInstance();
        minecraft.joinLocalServer(player);
        ClientLevel level = minecraft.level;
        int plotX = 100_096 * 16;
        Pose3d pose = new Pose3d();
        pose.position().set(0, 80, -2);
        pose.rotationPoint().set(plotX, 64, 0);
        ClientSubLevel ship = new ClientSubLevel(level, UUID.randomUUID(), new ChunkPos(100_096, 0), 4,
            new BoundingBox3d(plotX, 64, 0, plotX + 4, 68, 4), pose);
        new ClientSubLevelContainer(level).addSubLevel(ship);
        McRemoteProcedureCall.tellClientToInvoke(player,
            "velretix.imm_ptl.core.compat.sable_straddle.client.IPStraddleClientSessions.RemoteCallables.begin",
            ship.getUniqueId(), level.dimension(), UUID.randomUUID(), Level.NETHER, new Vec3(2, 82, 0),
            new Vec3(0, 0, 1), new Vec3(1, 0, 0), new Vec3(0, 1, 0), 2.0, 2.0, new Vec3(200, 82, 0),
            DQuaternion.identity, 1.0);
        Light kept = new Light(2, 82, -1);
        Light cut = new Light(2, 82, 1);
        SodiumDynamicLights.get().addLightSource(kept);
        SodiumDynamicLights.get().addLightSource(cut);

        minecraft.runTick(true);

        assertEquals(Set.of(cut), Set.copyOf(IPDynLightsSuppression.suppressed));
    }
}
