/*
 * Checks how portal views are drawn while an Iris shader pack is active. setUp writes a tiny pack
 * into the game's shaderpacks folder plus an iris.properties that selects it, reloads Iris and
 * builds a portal into the nether. tearDown removes the portal, restores the view options, deletes
 * the properties file and reloads Iris. The frame helper listens on the NeoForge event bus for a
 * single frame and applies a probe to the active Iris pipeline each time the chosen stage fires.
 * Index 0 is therefore the player's pass, and later indices are portal passes. The tests compare
 * pipelines, shadow phases, culling matrices, uniforms, clipping and depth textures between those
 * passes.
 */
package velretix.imm_ptl.core.compat.iris_integration;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

import com.euphoriapatches.euphoria_patcher.integration.iris.EuphoriaShaderPackCache;

import net.irisshaders.iris.Iris;
import net.irisshaders.iris.pipeline.IrisRenderingPipeline;
import net.irisshaders.iris.shaderpack.ShaderPack;
import net.irisshaders.iris.shaderpack.materialmap.WorldRenderingSettings;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Matrix4f;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.lwjgl.opengl.GL11;

import velretix.imm_ptl.core.IPCGlobal;
import velretix.imm_ptl.core.IPGlobal;
import velretix.imm_ptl.core.TestGame;
import velretix.imm_ptl.core.compat.iris_compatibility.IPIrisTranslucentDepth;
import velretix.imm_ptl.core.compat.iris_compatibility.IrisPortalRenderer;
import velretix.imm_ptl.core.platform_specific.IPConfig;
import velretix.imm_ptl.core.portal.Portal;
import velretix.imm_ptl.core.render.FrontClipping;
import velretix.imm_ptl.core.render.PortalViewScene;
import velretix.imm_ptl.core.render.context_management.PortalRendering;

/**
 * Frames with an Iris shader pack in use and a portal in view.
 */
@Tag("render-mods")
class IrisPortalViewTest {
    private final Minecraft minecraft = Minecraft.getInstance();
    private final IPConfig config = IPConfig.getConfig();
    private Portal portal;

    @BeforeEach
    void setUp() throws IOException {
        TestGame.get();
        // The pack sits under shaderpacks/test/shaders, matching the shaderPack=test line written
        // below.
        Path pack = FMLPaths.GAMEDIR.get().resolve("shaderpacks/test/shaders");
        Files.createDirectories(pack);
        Files.writeString(pack.resolve("gbuffers_terrain.vsh"), "void main() {}\n");
        Files.writeString(pack.resolve("gbuffers_terrain.fsh"),
            "uniform float far;\nvoid DoBorderFog(inout vec3 color, float lPos) {\n    color *= lPos / far;\n}\n");
        Files.writeString(pack.resolve("shadow.vsh"), "void main() {}\n");
        Files.writeString(FMLPaths.CONFIGDIR.get().resolve("iris.properties"), "enableShaders=true\nshaderPack=test\n");
        // Iris reads iris.properties on reload, so the test pack is active before the portal is
        // built.
        Iris.reload();
        portal = PortalViewScene.intoTheNether();
    }

    @AfterEach
    void tearDown() throws IOException {
        PortalViewScene.tearDown(portal);
        config.portalViewDistance = 0;
        config.portalViewShadows = IPGlobal.PortalViewShadows.full;
        // Removing the properties and reloading undoes setUp's pack selection.
        Files.delete(FMLPaths.CONFIGDIR.get().resolve("iris.properties"));
        Iris.reload();
    }

    /** Runs a frame from the camera, looking towards -z, and gives what the probe saw at the stage, outside and inside the portal pass. */
    private <T> List<T> frame(Vec3 camera, RenderLevelStageEvent.Stage stage, Function<IrisRenderingPipeline, T> probe) {
        List<T> seen = new ArrayList<>();
        // One probe result is recorded each time the stage fires, so the list follows the order of
        // the passes within the frame.
        Consumer<RenderLevelStageEvent> listener = event -> {
            if (event.getStage() == stage) {
                // The pipeline is fetched when the event fires, so each pass sees the pipeline
                // active at that moment.
                seen.add(probe.apply((IrisRenderingPipeline) Iris.getPipelineManager().getPipelineNullable()));
            }
        };
        NeoForge.EVENT_BUS.addListener(listener);
        try {
            PortalViewScene.frame(camera);
        } finally {
            // Unregistering in finally stops a failed frame from leaving the listener on the bus
            // for later tests.
            NeoForge.EVENT_BUS.unregister(listener);
        }
        return seen;
    }

    @Test
    void eachPortalViewOfThePlayersDimensionGetsItsOwnPipeline() {
        // Pointing the portal into the overworld makes the view's dimension the player's own.
        portal.setDestDim(Level.OVERWORLD);
        portal.setDestination(new Vec3(0, 70, -500));
        List<IrisRenderingPipeline> pipelines = frame(new Vec3(0, 71, 10), RenderLevelStageEvent.Stage.AFTER_SKY, p -> p);
        assertEquals(2, pipelines.size());
        assertNotEquals(pipelines.get(0), pipelines.get(1));
        // The view's pipeline must be one of the values held in the first map of
        // IPIrisPortalViewPipelines.PIPELINES.
        assertTrue(IPIrisPortalViewPipelines.PIPELINES.get(0).containsValue(pipelines.get(1)));
    }

    @Test
    void aPortalViewIsBuiltWithEuphoriaPatchersPackForItsDimension() {
        // Captured before the frame, so identity can be compared after it.
        ShaderPack players = Iris.getCurrentPack().orElseThrow();
        List<IrisRenderingPipeline> pipelines = frame(new Vec3(0, 71, 10), RenderLevelStageEvent.Stage.AFTER_SKY, p -> p);
        // The nether view's program set must be the exact pack object that Euphoria Patcher's
        // cache holds for minecraft:the_nether.
        assertSame(EuphoriaShaderPackCache.packOf("minecraft:the_nether"), pipelines.get(1).getProgramSet().pack());
        assertSame(players, Iris.getCurrentPack().orElseThrow(), "the player's pack is back, not reloaded");
    }

    @Test
    void nestedViewsAreDrawnWithTheSimplifiedViewPack() {
        config.simpleNestedPortalViews = true;
        ClientLevel nether = velretix.imm_ptl.core.ClientWorldLoader.getWorld(Level.NETHER);
        // A second portal in the nether, into the End, placed where the first view sees it; the
        // passes then go player, nether, end.
        Portal nested = PortalViewScene.portal(nether, new Vec3(1000, 70, -10), Level.END, new Vec3(0, 70, 0));
        try {
            List<IrisRenderingPipeline> pipelines = frame(new Vec3(0, 71, 10), RenderLevelStageEvent.Stage.AFTER_SKY, p -> p);
            assertEquals(3, pipelines.size(), "the player's view, the nether's and the end's inside it");
            IrisRenderingPipeline viewPack = pipelines.get(2);
            // The pack written in setUp has no dh_terrain.fsh, so finding that file marks a
            // different pack.
            assertTrue(viewPack.getProgramSet().pack().hasFile("dh_terrain.fsh"), "the view pack's programs");
            assertNotEquals(Iris.getCurrentPack().orElseThrow().getRoot(), viewPack.getProgramSet().pack().getRoot());
            assertTrue(viewPack.isInitializedBlockIds());
            assertEquals(Iris.getCurrentPack().orElseThrow().getRoot(), pipelines.get(1).getProgramSet().pack().getRoot(),
                "the first view keeps the player's pack");
        } finally {
            nested.discard();
            // The option is reset here because tearDown does not reset it.
            config.simpleNestedPortalViews = false;
        }
    }

    @Test
    void portalViewShadowsFollowTheOption() {
        config.portalViewShadows = IPGlobal.PortalViewShadows.terrainOnly;
        List<boolean[]> phases = frame(new Vec3(0, 71, 10), RenderLevelStageEvent.Stage.AFTER_SKY,
            pipeline -> pipeline.getShadowRenderer().getDrawnPhases());
        assertEquals(2, phases.size());
        assertArrayEquals(new boolean[] {true, true, true, true, true, true}, phases.get(0), "the player's view");
        // Each pass reports six phase flags; under terrainOnly only the first two stay on in the
        // portal view.
        assertArrayEquals(new boolean[] {true, true, false, false, false, false}, phases.get(1), "the portal view");
    }

    @Test
    void theShadowFrustumIsCroppedToThePortal() {
        List<Matrix4f> culling = frame(new Vec3(0, 71, 10), RenderLevelStageEvent.Stage.AFTER_SKY,
            pipeline -> pipeline.getShadowRenderer().getCullingMatrix());
        // An orthographic box 160 blocks to each side and 0.05 to 256 deep, looking down from (0,
        // 100, 0) to the origin with -z as up.
        Matrix4f uncropped = new Matrix4f().ortho(-160, 160, -160, 160, 0.05F, 256)
            .mul(new Matrix4f().lookAt(0, 100, 0, 0, 0, 0, 0, 0, -1));
        assertEquals(uncropped, culling.get(0));
        // The player's pass keeps the uncropped matrix; the portal pass must differ from it.
        assertNotEquals(uncropped, culling.get(1));
    }

    @Test
    void shaderPacksGetThePortalViewDistanceAndFog() {
        // Four chunks is 64 blocks past the portal, which is 50 blocks from the camera.
        config.portalViewDistance = 4;
        List<double[]> uniforms = frame(new Vec3(0, 71, 50), RenderLevelStageEvent.Stage.AFTER_SKY,
            pipeline -> new double[] {pipeline.getUniforms().getValue("far"), pipeline.getUniforms().getValue("ipa_portalFogEnd")});
        // The pack's border fog was patched to read the portal fog, so the far plane is cut / 0.75.
        assertTrue(velretix.imm_ptl.core.render.IPPortalViewDistance.packFogPatched);
        assertEquals(0, uniforms.get(0)[1], "no fog in the player's view");
        double cut = uniforms.get(1)[1];
        // 114 ≈ 50 + 64: the camera's distance to the portal plus the view distance.
        assertEquals(114, cut, 0.5);
        // With cut 114, far must be ceil(114 / 0.75) = 152.
        assertEquals(Math.ceil(cut / 0.75), uniforms.get(1)[0]);
    }

    @Test
    void entityFlushesAreClippedInPortalPasses() {
        List<Boolean> clipped = new ArrayList<>();
        // Records the clipping flag whenever this render type's state is set up, which happens
        // when its buffer is flushed.
        RenderType probe = new RenderType("probe") {
            @Override
            public void setupRenderState() {
                clipped.add(FrontClipping.isClippingEnabled);
            }
        };
        frame(new Vec3(0, 71, 10), RenderLevelStageEvent.Stage.AFTER_SOLID_BLOCKS, pipeline -> {
            // One vertex per pass leaves a batch for the pipeline to flush with this render state.
            pipeline.getBufferSource().getBuffer(probe).addVertex(0, 0, 0);
            return null;
        });
        // One flush per pass: the player's pass unclipped, the portal's clipped.
        assertEquals(List.of(false, true), clipped);
        assertTrue(!FrontClipping.isClippingEnabled, "clipping is off again after the flush");
    }

    @Test
    void eachLayerKeepsItsOwnTranslucentDepthForItsCorrection() {
        List<Integer> depths = frame(new Vec3(0, 71, 10), RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS,
            pipeline -> pipeline.getRenderTargets().getDepthTextureNoTranslucents().getTextureId());
        assertSame(IrisPortalRenderer.instance, IPCGlobal.renderer);
        assertEquals(2, depths.size());
        assertNotEquals(depths.get(0), depths.get(1));
        // Layer 0's nearest opaque depth is the player pass's own no-translucents texture.
        assertEquals(depths.get(0), IPIrisTranslucentDepth.nearestOpaqueDepth(0, minecraft.getMainRenderTarget()));
        // The drawn view's depth was corrected with its own layer's, which was then forgotten.
        assertEquals(depths.get(1), velretix.imm_ptl.core.render.MyRenderHelper.portalTranslucentDepthShader.getSampler("IPPreTranslucentDepth"));
        // Once the frame is over, layer 1's depth is gone, and the lookup falls back to the main
        // target's depth texture.
        assertEquals(minecraft.getMainRenderTarget().getDepthTextureId(),
            IPIrisTranslucentDepth.nearestOpaqueDepth(1, minecraft.getMainRenderTarget()));
    }

    /** With a pack that draws its entities apart, the view's depth copy after them takes the main target's depth format. */
    @Test
    void theDepthCopyAfterAViewsEntitiesTakesTheMainTargetsDepthFormat() {
        // Such a pack's entities are drawn after the translucent terrain.
        Consumer<RenderLevelStageEvent> pack = event -> {
            if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_SKY) {
                // Set at AFTER_SKY in every pass, so the flag is on whenever the entity batch is
                // ended after translucent terrain.
                WorldRenderingSettings.INSTANCE.setSeparateEntityDraws(true);
            } else if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) {
                ((IrisRenderingPipeline) Iris.getPipelineManager().getPipelineNullable()).getBufferSource().endBatch();
            }
        };
        NeoForge.EVENT_BUS.addListener(pack);
        int copy;
        try {
            PortalViewScene.frame(new Vec3(0, 71, 10));
            // The copy's texture id is kept from the first frame so it can be reallocated and
            // checked after the second.
            copy = (Integer) velretix.imm_ptl.core.render.MyRenderHelper.portalTranslucentDepthShader.getSampler("IPPreTranslucentDepth");
            // The host's main depth is depth32f + stencil8, the copy's depth24 + stencil8, at one size.
            depthStorage(minecraft.getMainRenderTarget().getDepthTextureId(), 0x8CAD);
            // After this, the main depth and the copy have different formats at the same size, and
            // the second frame must cope with that.
            depthStorage(copy, 0x88F0);
            PortalViewScene.frame(new Vec3(0, 71, 10));
        } finally {
            NeoForge.EVENT_BUS.unregister(pack);
            WorldRenderingSettings.INSTANCE.setSeparateEntityDraws(false);
        }
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, copy);
        // After the second frame, the copy's level-0 internal format must equal the main target's
        // 0x8CAD again.
        assertEquals(0x8CAD, GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0, 0x1003));
    }

    /**
     * Reallocates level 0 of the texture at the main target's size with the given internal format
     * and no data, and leaves it bound.
     */
    private void depthStorage(int texture, int format) {
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
        GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, format, minecraft.getMainRenderTarget().width,
            minecraft.getMainRenderTarget().height, 0, 0x84F9, 0, (java.nio.ByteBuffer) null);
    }
}
