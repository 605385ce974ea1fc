package velretix.imm_ptl.core.compat.sable_straddle.client;

import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.UUID;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import dev.ryanhcode.sable.api.sublevel.ClientSubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3d;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.render.vanilla.VanillaSingleSubLevelRenderData;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

import velretix.imm_ptl.core.ClientWorldLoader;
import velretix.imm_ptl.core.TestGame;
import velretix.q_misc_util.api.McRemoteProcedureCall;
import velretix.q_misc_util.my_util.DQuaternion;

/**
 * With Sable, a one-block straddling ship drawn as its far half in the destination world takes its
 * light from that world; drawn at home, from its own.
 */
@Tag("sable")
class IPStraddleFarHalfLightSableTest {
    @Test
    void theFarHalfIsLitByTheWorldItIsDrawnIn() {
        ServerPlayer player = TestGame.get().player();
        Minecraft minecraft = Minecraft.getInstance();
        minecraft.joinLocalServer(player);
        ClientLevel level = minecraft.level;
        ClientLevel nether = ClientWorldLoader.getWorld(Level.NETHER);
        int plotX = 100_094 * 16;
        Pose3d pose = new Pose3d();
        pose.position().set(0, 80, -2);
        pose.rotationPoint().set(plotX, 64, 0);
        ClientSubLevel ship = new ClientSubLevel(level, UUID.randomUUID(), new ChunkPos(100_094, 0), 4,
            new BoundingBox3d(plotX, 64, 0, plotX + 1, 65, 1), pose);
        new ClientSubLevelContainer(level).addSubLevel(ship);
        McRemoteProcedureCall.tellClientToInvoke(player,
            "velretix.imm_ptl.core.compat.sable_straddle.client.IPStraddleClientSessions.RemoteCallables.begin",
            ship.getUniqueId(), level.dimension(), UUID.randomUUID(), Level.NETHER, new Vec3(0.5, 80.5, -1.5),
            new Vec3(0, 0, 1), new Vec3(1, 0, 0), new Vec3(0, 1, 0), 2.0, 2.0, new Vec3(200, 80.5, 0),
            DQuaternion.identity, 1.0);
        VanillaSingleSubLevelRenderData data = new VanillaSingleSubLevelRenderData(ship, new BlockPos(plotX, 64, 0));
        BufferBuilder buffer = new BufferBuilder(new ByteBufferBuilder(64), VertexFormat.Mode.QUADS, DefaultVertexFormat.BLOCK);

        data.renderSingleBlock(RenderType.solid(), buffer, new Matrix4f(), 0, 0, 0);
        assertSame(level, data.getWrapper().lightLevel());

        ClientWorldLoader.withSwitchedWorld(nether, () -> IPStraddleRender.forEachProjection(projected ->
            data.renderSingleBlock(RenderType.solid(), buffer, new Matrix4f(), 0, 0, 0)));
        assertSame(nether, data.getWrapper().lightLevel());
    }
}
