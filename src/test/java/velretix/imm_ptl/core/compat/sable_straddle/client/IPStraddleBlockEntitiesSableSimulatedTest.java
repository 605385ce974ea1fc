package velretix.imm_ptl.core.compat.sable_straddle.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.TreeSet;
import java.util.UUID;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.ryanhcode.sable.api.sublevel.ClientSubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3d;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.mixinhelpers.sublevel_render.vanilla.VanillaSubLevelBlockEntityRenderer;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.render.dispatcher.VanillaSubLevelRenderDispatcher;
import dev.simulated_team.simulated.content.blocks.rope.RopeHolderBlockEntity;
import dev.simulated_team.simulated.content.blocks.spring.SpringBlockEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

import velretix.imm_ptl.core.ClientWorldLoader;
import velretix.imm_ptl.core.TestGame;
import velretix.q_misc_util.api.McRemoteProcedureCall;
import velretix.q_misc_util.my_util.DQuaternion;

/**
 * A ship straddling a portal at z = 0.5 into the nether, drawn by Sable's dispatcher: at home its
 * block entities and springs are cut at the plane, and in the nether its far half is drawn through
 * the portal (198 blocks east), with the rope that runs through the portal drawn whole.
 */
@Tag("sable-simulated")
class IPStraddleBlockEntitiesSableSimulatedTest {
    private static final BlockEntityType<BlockEntity> BOX = new BlockEntityType<>("ip_test:box");

    @Test
    void aStraddlingShipsBlockEntitiesSpringsAndRopesAreCutAtThePlaneAndTheFarHalfDrawnThroughThePortal() {
        ServerPlayer player = TestGame.get().player();
        Minecraft minecraft = Minecraft.getInstance();
        minecraft.joinLocalServer(player);
        ClientLevel level = minecraft.level;
        // An 8-block-long ship: plot (plotX + a, 64 + b, c) stands at world (a, 80 + b, c - 4).
        int plotX = 100_098 * 16;
        Pose3d pose = new Pose3d();
        pose.position().set(0, 80, -4);
        pose.rotationPoint().set(plotX, 64, 0);
        ClientSubLevel ship = new ClientSubLevel(level, UUID.randomUUID(), new ChunkPos(100_098, 0), 4,
            new BoundingBox3d(plotX, 64, 0, plotX + 4, 66, 8), pose);
        new ClientSubLevelContainer(level).addSubLevel(ship);

        BlockEntityRenderDispatcher renderers = minecraft.getBlockEntityRenderDispatcher();
        renderers.register(BOX, (be, partialTick, poseStack, buffers, light, overlay) -> quad(poseStack, buffers, 0, 1, 0, 1));
        renderers.register(SpringBlockEntity.TYPE, (spring, partialTick, poseStack, buffers, light, overlay) -> {
            if (spring.isController()) {
                quad(poseStack, buffers, 0.4f, 0.6f, 0.5f, 0.5f + spring.getPairedSpring().getBlockPos().getZ() - spring.getBlockPos().getZ());
            }
        });
        renderers.register(RopeHolderBlockEntity.TYPE, new BlockEntityRenderer<RopeHolderBlockEntity>() {
            @Override
            public void render(RopeHolderBlockEntity rope, float partialTick, PoseStack poseStack, MultiBufferSource buffers, int light, int overlay) {
                quad(poseStack, buffers, 0.45f, 0.55f, 0.5f, 0.5f + rope.getRopeEnd().getZ() - rope.getBlockPos().getZ());
            }

            @Override
            public boolean shouldRenderOffScreen(RopeHolderBlockEntity rope) {
                return true;
            }
        });
        // Boxes behind, across and past the plane; a spring and a rope across it; a rope behind it.
        for (int z : new int[]{0, 4, 7}) {
            level.setBlockEntity(new BlockEntity(BOX, new BlockPos(plotX + 1, 64, z), Blocks.STONE.defaultBlockState()));
        }
        level.setBlockEntity(loaded(new SpringBlockEntity(new BlockPos(plotX + 1, 64, 2), Blocks.STONE.defaultBlockState()), "Goal", 6, true));
        level.setBlockEntity(loaded(new SpringBlockEntity(new BlockPos(plotX + 1, 64, 6), Blocks.STONE.defaultBlockState()), "Goal", 2, false));
        level.setBlockEntity(loaded(new RopeHolderBlockEntity(new BlockPos(plotX + 1, 64, 3), Blocks.STONE.defaultBlockState()), "RopeEnd", 7, false));
        level.setBlockEntity(loaded(new RopeHolderBlockEntity(new BlockPos(plotX + 2, 64, 1), Blocks.STONE.defaultBlockState()), "RopeEnd", 0, false));

        McRemoteProcedureCall.tellClientToInvoke(player,
            "velretix.imm_ptl.core.compat.sable_straddle.client.IPStraddleClientSessions.RemoteCallables.begin",
            ship.getUniqueId(), level.dimension(), UUID.randomUUID(), Level.NETHER, new Vec3(2, 81, 0.5),
            new Vec3(0, 0, 1), new Vec3(1, 0, 0), new Vec3(0, 1, 0), 4.0, 4.0, new Vec3(200, 81, 0.5),
            DQuaternion.identity, 1.0);
        VanillaSubLevelRenderDispatcher dispatcher = new VanillaSubLevelRenderDispatcher();
        VanillaSubLevelBlockEntityRenderer blockEntities = new VanillaSubLevelBlockEntityRenderer(minecraft.renderBuffers());

        // At home the near box whole, the box across the plane and the spring cut at it (0.01 short),
        // the far box not at all; the ropes are global and left to their own pass.
        List<Vector3f> home = drawn(() ->
            dispatcher.renderBlockEntities(List.of(ship), blockEntities::renderSingleBE, 0, 0, 0, 0));
        assertEquals(List.of(-4.0, -3.0, -1.5, 0.0, 0.49), zs(home));

        // In the nether, drawing its own ships (none) draws the far half: the far box, the box and
        // the spring from 0.01 past the plane, and the rope through the portal whole; not the near
        // box, nor the rope behind the plane.
        List<Vector3f> nether = drawn(() -> ClientWorldLoader.withSwitchedWorld(ClientWorldLoader.getWorld(Level.NETHER), () ->
            dispatcher.renderBlockEntities(List.of(), blockEntities::renderSingleBE, 0, 0, 0, 0)));
        assertEquals(List.of(-0.5, 0.51, 1.0, 2.5, 3.0, 3.5, 4.0), zs(nether));
        assertTrue(nether.stream().allMatch(v -> v.x >= 199 && v.x <= 200));
    }

    private static <T extends BlockEntity> T loaded(T blockEntity, String key, int plotZ, boolean controller) {
        CompoundTag tag = new CompoundTag();
        tag.putLong(key, new BlockPos(blockEntity.getBlockPos().getX(), 64, plotZ).asLong());
        tag.putBoolean("Controller", controller);
        blockEntity.loadWithComponents(tag, null);
        return blockEntity;
    }

    /** A flat quad at mid-height over x0..x1, z0..z1 of the block's own frame. */
    private static void quad(PoseStack poseStack, MultiBufferSource buffers, float x0, float x1, float z0, float z1) {
        VertexConsumer consumer = buffers.getBuffer(RenderType.solid());
        for (float[] corner : new float[][]{{x0, z0}, {x1, z0}, {x1, z1}, {x0, z1}}) {
            Vector3f at = poseStack.last().pose().transformPosition(new Vector3f(corner[0], 0.5f, corner[1]));
            consumer.addVertex(at.x, at.y, at.z).setColor(255, 255, 255, 255).setUv(0, 0);
        }
    }

    /** The vertices written to the game's solid buffer while drawing. */
    private static List<Vector3f> drawn(Runnable draw) {
        MultiBufferSource.BufferSource buffers = Minecraft.getInstance().renderBuffers().bufferSource();
        buffers.endBatch();
        draw.run();
        var mesh = ((BufferBuilder) buffers.getBuffer(RenderType.solid())).build();
        buffers.endBatch();
        return mesh == null ? List.of() : mesh.vertices.stream().map(v -> new Vector3f(v.x, v.y, v.z)).toList();
    }

    /** The distinct world z of the vertices, to the hundredth. */
    private static List<Double> zs(List<Vector3f> vertices) {
        TreeSet<Double> zs = new TreeSet<>();
        vertices.forEach(v -> zs.add(Math.round(v.z * 100) / 100.0));
        return List.copyOf(zs);
    }
}
