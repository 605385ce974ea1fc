package velretix.imm_ptl.core.compat.sable_straddle.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import dev.ryanhcode.sable.api.sublevel.ClientSubLevelContainer;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.render.vanilla.VanillaChunkedSubLevelRenderData;
import dev.ryanhcode.sable.sublevel.render.vanilla.VanillaSingleSubLevelRenderData;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

import velretix.imm_ptl.core.ClientWorldLoader;
import velretix.imm_ptl.core.TestGame;
import velretix.imm_ptl.core.TestShips;
import velretix.q_misc_util.my_util.DQuaternion;

/**
 * With Sable, a straddling ship drawn as its far half in the destination world takes its light from
 * that world and is drawn at its pose mapped through the portal; drawn at home, it keeps its own.
 * Its blocks there act on the entities of that world.
 */
@Tag("sable")
class IPStraddleFarHalfLightSableTest {
    private static final Minecraft MINECRAFT = Minecraft.getInstance();

    @BeforeEach
    void join() {
        MINECRAFT.joinLocalServer(TestGame.get().player());
    }

    @Test
    void theFarHalfIsLitByTheWorldItIsDrawnIn() {
        ClientLevel level = MINECRAFT.level;
        ClientLevel nether = ClientWorldLoader.getWorld(Level.NETHER);
        ClientSubLevel ship = TestShips.clientStraddle(level, Level.NETHER, 100_094, DQuaternion.identity);
        VanillaSingleSubLevelRenderData data = new VanillaSingleSubLevelRenderData(ship, new BlockPos(100_094 * 16, 64, 0));
        BufferBuilder buffer = new BufferBuilder(new ByteBufferBuilder(64), VertexFormat.Mode.QUADS, DefaultVertexFormat.BLOCK);

        data.renderSingleBlock(RenderType.solid(), buffer, new Matrix4f(), 0, 0, 0);
        assertSame(level, data.getWrapper().lightLevel());

        ClientWorldLoader.withSwitchedWorld(nether, () -> IPStraddleRender.forEachProjection(projected ->
            data.renderSingleBlock(RenderType.solid(), buffer, new Matrix4f(), 0, 0, 0)));
        assertSame(nether, data.getWrapper().lightLevel());
    }

    /** A frame draws a straddling ship through Sable's dispatcher at home, and its far half in the portal's view of the other world. */
    @Test
    void aFrameDrawsTheShipAtHomeAndItsFarHalfInThePortalView() {
        ClientLevel level = MINECRAFT.level;
        ClientSubLevel ship = TestShips.clientStraddle(level, Level.NETHER, 100_096, DQuaternion.identity);
        ship.updateRenderData();
        VanillaSingleSubLevelRenderData data = (VanillaSingleSubLevelRenderData) ship.getRenderData();
        List<ClientLevel> drawnIn = new ArrayList<>();
        drawFrameThroughPortal(new Vec3(0.5, 80.5, -1.5), new Vec3(200, 80.5, 0), new Vec3(0.5, 81, -10),
            RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS, () -> drawnIn.add(data.getWrapper().lightLevel()));
        assertEquals(List.of(level, ClientWorldLoader.getWorld(Level.NETHER)), drawnIn);
    }

    /** A frame draws a straddling chunked ship cut at the portal's plane at home, and its far half cut in the portal's view. */
    @Test
    void aFrameDrawsAChunkedShipCutAtHomeAndItsFarHalfInThePortalView() {
        ClientSubLevel ship = TestShips.clientShipInSession(100_097);
        ship.updateRenderData();
        VanillaChunkedSubLevelRenderData data = (VanillaChunkedSubLevelRenderData) ship.getRenderData();
        List<VanillaChunkedSubLevelRenderData.DrawnLayer> drawn = new ArrayList<>();
        drawFrameThroughPortal(new Vec3(2, 82, 0), new Vec3(200, 82, 0), new Vec3(2, 82.5, -10),
            RenderLevelStageEvent.Stage.AFTER_SKY, () -> drawn.add(data.getLastDrawn()));
        // At home it keeps the side before the plane z = 0 (the camera is 10 before it); in the view, mapped 198
        // along x, the side past it.
        assertEquals(0, drawn.get(0).pose().position().x(), 1e-9);
        assertArrayEquals(new float[] {0, 0, -1, 9.99f}, drawn.get(0).uniforms().get(IPStraddleRender.CLIP_UNIFORM), 1e-4f);
        assertEquals(198, drawn.get(1).pose().position().x(), 1e-9);
        assertArrayEquals(new float[] {0, 0, 1, -9.99f}, drawn.get(1).uniforms().get(IPStraddleRender.CLIP_UNIFORM), 1e-4f);
    }

    /** A walker driven at the console into a lit frame until it straddles is drawn each frame where it walks. */
    @Test
    void aWalkerStraddlingALitFrameIsDrawnAsItWalks() {
        TestGame.run("/tp 6003 66 26", "/ip_aeronautics straddle on", "/fill 6000 64 16 6005 68 16 minecraft:obsidian",
            "/fill 6001 65 16 6004 67 16 minecraft:air", "/setblock 6001 65 16 minecraft:fire");
        UUID id = TestShips.walker("6003 66 19 north");
        TestGame.run("tick 4", "/ip_aeronautics straddle debug walkerdrive 1", "tick 8", "/tp 0.5 64 0.5");
        ClientSubLevel ship = (ClientSubLevel) ClientSubLevelContainer.getContainer(MINECRAFT.level).getSubLevel(id);
        Pose3d drawn = ((VanillaChunkedSubLevelRenderData) ship.getRenderData()).getLastDrawn().pose();
        assertEquals(ship.logicalPose().position().z(), drawn.position().z(), 1e-9);
        assertTrue(drawn.position().z() < 18, "drawn at " + drawn.position());
    }

    /** A ship from the sky-less nether, projected into the overworld, gets the overworld's sky light at its mapped pose. */
    @Test
    void aShipFromTheNetherIsDrawnThroughThePortalUnderTheOverworldSky() {
        ClientLevel overworld = MINECRAFT.level;
        ClientSubLevel ship = TestShips.clientStraddle(ClientWorldLoader.getWorld(Level.NETHER), Level.OVERWORLD, 100_095, DQuaternion.identity);
        int blockLightOnly = LightTexture.pack(3, 0);
        assertEquals(blockLightOnly, ship.scaleLightColor(blockLightOnly));
        assertEquals(0, ship.renderPose().position().x(), 1e-9);

        List<Double> drawnX = new ArrayList<>();
        List<Integer> drawnLight = new ArrayList<>();
        ClientWorldLoader.withSwitchedWorld(overworld, () -> IPStraddleRender.forEachProjection(projected -> {
            drawnX.add(projected.renderPose().position().x());
            drawnLight.add(projected.scaleLightColor(blockLightOnly));
        }));
        assertEquals(List.of(LightTexture.pack(3, 15)), drawnLight);
        assertEquals(199.5, drawnX.get(0), 1e-9);
    }

    /** A player standing on a far half's soul sand, drawn into the player's world, is slowed by it as by its own. */
    @Test
    void aPlayerOnTheFarHalfsSoulSandIsSlowedByIt() {
        ClientLevel nether = ClientWorldLoader.getWorld(Level.NETHER);
        TestShips.clientStraddle(nether, Level.OVERWORLD, 100_096, DQuaternion.identity);
        nether.setBlock(new BlockPos(100_096 * 16, 64, 0), Blocks.SOUL_SAND.defaultBlockState(), 3);
        LocalPlayer player = MINECRAFT.player;
        player.setPos(200, 81, 0.2);
        player.setDeltaMovement(new Vec3(1, 0, 1));

        player.move(MoverType.SELF, Vec3.ZERO);
        assertEquals(0.4, player.getDeltaMovement().x, 1e-6);
        assertEquals(0.4, player.getDeltaMovement().z, 1e-6);
    }

    /**
     * Draws one frame from the camera, looking +z at the face of a portal into the nether that a ship
     * straddling it comes from; at the stage, in each world drawn, runs atStage.
     */
    static void drawFrameThroughPortal(Vec3 origin, Vec3 destination, Vec3 camera, RenderLevelStageEvent.Stage stage, Runnable atStage) {
        java.util.function.Consumer<RenderLevelStageEvent> listener = event -> {
            if (event.getStage() == stage) {
                atStage.run();
            }
        };
        velretix.imm_ptl.core.portal.Portal portal = velretix.imm_ptl.core.render.PortalViewScene.portal(
            MINECRAFT.level, origin, Level.NETHER, destination);
        portal.setOrientation(new Vec3(-1, 0, 0), new Vec3(0, 1, 0));
        MINECRAFT.cameraEntity = null;
        MINECRAFT.gameRenderer.getMainCamera().setPosition(camera);
        MINECRAFT.gameRenderer.getMainCamera().setRotation(0, 0);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(listener);
        try {
            MINECRAFT.gameRenderer.render(net.minecraft.client.DeltaTracker.of(1), true);
        } finally {
            net.neoforged.neoforge.common.NeoForge.EVENT_BUS.unregister(listener);
            velretix.imm_ptl.core.render.PortalViewScene.tearDown(portal);
        }
    }
}
