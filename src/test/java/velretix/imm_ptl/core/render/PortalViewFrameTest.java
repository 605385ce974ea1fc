/*
 * Renders real client frames of a portal at (0, 70, 0) in the overworld that leads into the nether
 * at (1000, 70, 0). Listeners on RenderLevelStageEvent and the renderer's static state record what
 * happened. The tests cover the view's camera, the view-distance cut and fog, the culling of
 * entities and particles, occlusion queries and keep-drawn, frozen culling frustums and the
 * frame-rate guard. IPConfig is a shared singleton, so setUp and tearDown reset its distance and
 * frame-rate settings around each test. tearDown also discards the portal and puts the client
 * level back.
 */
package velretix.imm_ptl.core.render;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Matrix4f;
import org.joml.Vector3d;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import velretix.imm_ptl.core.ClientWorldLoader;
import velretix.imm_ptl.core.TestGame;
import velretix.imm_ptl.core.mixin.client.render.IPLevelRendererFrustumAccessor;
import velretix.imm_ptl.core.platform_specific.IPConfig;
import velretix.imm_ptl.core.portal.Portal;
import velretix.imm_ptl.core.render.context_management.PortalRendering;
import velretix.imm_ptl.core.render.renderer.PortalRenderer;

/**
 * Frames of the game's renderer with a portal in view: the portal renderer's passes, the frame
 * guard, the view and draw distance limits and the frozen culling frustum.
 */
class PortalViewFrameTest {
    private final Minecraft minecraft = Minecraft.getInstance();
    private final IPConfig config = IPConfig.getConfig();
    /**
     * Saved in setUp because one test switches the client level to the nether and tearDown must
     * restore it.
     */
    private ClientLevel overworld;
    private Portal portal;

    @BeforeEach
    void setUp() {
        // Called only for its effect, ahead of reading minecraft.level.
        TestGame.get();
        overworld = minecraft.level;
        portal = PortalViewScene.intoTheNether();
        config.portalViewDistance = 0;
        config.portalDrawDistance = 0;
        config.portalFrameRateTarget = 0;
        // Allows up to five nested portal layers for the scene in each test.
        config.maxPortalLayer = 5;
    }

    @AfterEach
    void tearDown() {
        PortalViewScene.tearDown(portal);
        // Puts the client level back in case a test left another world switched in.
        minecraft.level = overworld;
        config.portalViewDistance = 0;
        config.portalDrawDistance = 0;
        config.portalFrameRateTarget = 0;
    }

    private static void frame(Vec3 camera) {
        PortalViewScene.frame(camera);
    }

    /** What the listener saw in the stages of portal passes during one frame. */
    private <T> List<T> inPortalPasses(Vec3 camera, java.util.function.Supplier<T> probe) {
        // Collects one probe value per portal pass; the main pass is skipped because
        // PortalRendering.isRendering() is false there.
        List<T> seen = new ArrayList<>();
        Consumer<RenderLevelStageEvent> listener = event -> {
            if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_LEVEL && PortalRendering.isRendering()) {
                seen.add(probe.get());
            }
        };
        NeoForge.EVENT_BUS.addListener(listener);
        try {
            frame(camera);
        } finally {
            // Unregistered in finally so the listener cannot leak into later frames or tests when
            // an assertion or render call throws.
            NeoForge.EVENT_BUS.unregister(listener);
        }
        return seen;
    }

    @Test
    void thePortalViewIsDrawnWithItsCameraAndClipPlane() {
        List<Vec3> cameras = inPortalPasses(new Vec3(0, 71, 10), PortalRendering::getRenderingCameraPos);
        // The camera at (0, 71, 10) is carried by the portal's +1000 x offset to (1000, 71, 10),
        // and exactly one portal pass runs.
        assertEquals(List.of(new Vec3(1000, 71, 10)), cameras);
        frame(new Vec3(0, 71, 10));
        assertEquals(1, PortalRenderer.getViewsLastFrame());
        assertTrue(ClientWorldLoader.getOptionalWorld(Level.NETHER) != null, "the nether's client world was made for the view");
    }

    @Test
    void theViewDistanceCutsTheViewAndPullsItsFogIn() {
        // Four chunks, i.e. 64 blocks beyond the portal's distance.
        config.portalViewDistance = 4;
        // 50 blocks off, the portal's far corner is about 50 blocks away, so the cut is 50 + 4 chunks.
        List<double[]> seen = inPortalPasses(new Vec3(0, 71, 50),
            () -> new double[] {IPPortalViewDistance.currentCut(), RenderSystem.getShaderFogEnd()});
        assertEquals(1, seen.size());
        double cut = seen.get(0)[0];
        // 50 + 64 = 114, within half a block.
        assertEquals(50 + 64, cut, 0.5);
        assertEquals(cut, seen.get(0)[1], 1e-3, "terrain fog ends at the cut");
        // Read outside any pass, so the cut pushed for the portal view must already be popped,
        // leaving NaN.
        assertTrue(Double.isNaN(IPPortalViewDistance.currentCut()), "the pass's cut is popped");
    }

    @Test
    void theViewDistanceLeavesFarEntitiesAndParticlesOutOfTheView() {
        config.portalViewDistance = 4;
        // From (0, 71, 50) the view's camera is at (1000, 71, 50). The near entity at z -20 is 70
        // blocks away and the far one at z -100 is 150 blocks away, around the cut of about 114.
        ClientLevel nether = ClientWorldLoader.getWorld(Level.NETHER);
        // From (0, 71, 50) the view's camera is at (1000, 71, 50) and the cut about 114 blocks.
        Entity near = EntityType.BLOCK_DISPLAY.create(nether);
        near.setPos(1000, 71, -20);
        nether.addFreshEntity(near);
        Entity far = EntityType.BLOCK_DISPLAY.create(nether);
        far.setPos(1000, 71, -100);
        nether.addFreshEntity(far);
        // Empty anonymous subclasses give plain particles at the same two distances as the
        // entities.
        Particle nearParticle = new Particle(nether, 1000, 71, -20) {
        };
        Particle farParticle = new Particle(nether, 1000, 71, -100) {
        };
        minecraft.particleEngine.add(nearParticle);
        minecraft.particleEngine.add(farParticle);
        try {
            frame(new Vec3(0, 71, 50));
            List<Entity> drawn = ClientWorldLoader.getWorldRenderer(Level.NETHER).drawnEntities();
            assertTrue(drawn.contains(near));
            assertFalse(drawn.contains(far));
            assertEquals(List.of(nearParticle), minecraft.particleEngine.drawnParticles());
        } finally {
            // The entities are discarded in finally so they do not stay in the nether's client
            // world for later tests.
            near.discard();
            far.discard();
        }
    }

    /** The portal views drawn in one frame from the camera turned to yRot (180 looks at the portal, 0 away). */
    private int viewsDrawn(Vec3 camera, float yRot, Consumer<RenderLevelStageEvent> inFrame) {
        // A one-element array, because the lambda can only change a captured effectively final
        // variable through its contents.
        int[] views = {0};
        Consumer<RenderLevelStageEvent> listener = event -> {
            // Counts only layer-1 views at AFTER_LEVEL, one per top-level portal pass.
            if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_LEVEL && PortalRendering.getPortalLayer() == 1) {
                views[0]++;
            }
            // Every stage of every pass reaches the caller's hook, so a test can act inside the
            // frame.
            inFrame.accept(event);
        };
        NeoForge.EVENT_BUS.addListener(listener);
        try {
            minecraft.gameRenderer.getMainCamera().setPosition(camera);
            minecraft.gameRenderer.getMainCamera().setRotation(yRot, 0);
            // Renders directly instead of calling frame() so the yaw can be chosen.
            minecraft.gameRenderer.render(DeltaTracker.of(1), true);
        } finally {
            NeoForge.EVENT_BUS.unregister(listener);
        }
        return views[0];
    }

    @Test
    void aTurnedPortalsViewLooksTheWayItTurnsTheCamera() {
        // Turns the portal 90 degrees about the vertical axis, so the view's camera faces a
        // different way from the player's.
        portal.setRotation(velretix.q_misc_util.my_util.DQuaternion.rotationByDegrees(new Vec3(0, 1, 0), 90));
        Vec3 camera = new Vec3(0, 71, 10);
        // In the nether, one portal 20 blocks ahead of the view's camera and one 20 behind it, each facing it.
        Vec3 mapped = portal.transformPoint(camera);
        Vec3 ahead = portal.transformLocalVec(new Vec3(0, 0, -1));
        ClientLevel nether = ClientWorldLoader.getWorld(Level.NETHER);
        Portal front = PortalViewScene.portal(nether, mapped.add(ahead.scale(20)), Level.OVERWORLD, new Vec3(0, 70, 500));
        // The front portal's width axis is up x (-ahead), so it faces back towards the view's
        // camera.
        front.setOrientation(new Vec3(0, 1, 0).cross(ahead.scale(-1)), new Vec3(0, 1, 0));
        Portal back = PortalViewScene.portal(nether, mapped.subtract(ahead.scale(20)), Level.OVERWORLD, new Vec3(0, 70, 600));
        // The back portal is oriented with up x ahead, the mirror of the front one, so it faces
        // the camera from behind.
        back.setOrientation(new Vec3(0, 1, 0).cross(ahead), new Vec3(0, 1, 0));
        try {
            // A first frame so that the next frame has occlusion queries taken with the view's
            // camera.
            frame(camera);
            List<Portal> inner = inPortalPasses(camera, () -> PortalRendering.getRenderingPortal());
            // The second frame's occlusion queries are last frame's, taken with the view's camera.
            assertEquals(List.of(portal, front), inner);
        } finally {
            // Discarded in finally so the nether keeps no extra portals when the assertion fails.
            front.discard();
            back.discard();
        }
    }

    @Test
    void aViewIsDroppedOnceItsQueryFindsItOutOfSightUnlessKeptDrawn() {
        Vec3 camera = new Vec3(0, 71, 10);
        // Yaw 0 looks away from the portal. The first frame has no query result yet, so the view
        // is drawn anyway.
        assertEquals(1, viewsDrawn(camera, 0, event -> { }), "no query yet: drawn");
        assertEquals(0, viewsDrawn(camera, 0, event -> { }), "last frame's query found it out of sight");
        // Marking the portal's UUID as kept drawn overrides the query result that dropped it.
        IPPortalVisibility.keepDrawn(portal.getUUID(), 60_000L);
        assertEquals(1, viewsDrawn(camera, 0, event -> { }));
    }

    @Test
    void aFrozenFrustumTakesItsOwnFramesQueryAndKeepsItsSight() {
        Vec3 camera = new Vec3(0, 71, 10);
        // A priming frame facing away, so last frame's query says the portal is out of sight.
        viewsDrawn(camera, 0, event -> { });
        try {
            // Captured while looking at the portal: this frame's query decides, not last frame's.
            assertEquals(1, viewsDrawn(camera, 180, event -> {
                // The frustum is captured only in the main pass, at AFTER_SKY, from the camera
                // facing the portal.
                if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_SKY && !PortalRendering.isRendering()) {
                    event.getLevelRenderer().captureFrustum(event.getModelViewMatrix(), event.getProjectionMatrix(),
                        camera.x, camera.y, camera.z, event.getFrustum());
                }
            }));
            // Turned away, the queries still see what the frozen frustum sees.
            viewsDrawn(camera, 0, event -> { });
            assertEquals(1, viewsDrawn(camera, 0, event -> { }));
        } finally {
            // Killed in finally so the frozen frustum does not carry into other tests.
            minecraft.levelRenderer.killFrustum();
        }
    }

    @Test
    void theDrawDistanceFadesAndThenDropsTheView() {
        config.portalDrawDistance = 2;
        minecraft.gameRenderer.getMainCamera().setPosition(new Vec3(0, 71, 28));
        // The visibility is read directly from the camera placed 28 blocks off with a draw
        // distance of 2.
        assertEquals(0.25f, IPPortalDrawDistance.visibility(portal), 1e-3);
        frame(new Vec3(0, 71, 28));
        // Two frames, so the second is decided by the first frame's query.
        frame(new Vec3(0, 71, 28));
        assertEquals(1, PortalRenderer.getViewsLastFrame());
        // The frame before the view is blended back over its stencilled area, at 1 - visibility.
        assertArrayEquals(new float[] {0.75f}, MyRenderHelper.portalFadeShader.safeGetUniform("FadeAlpha").getValues(), 1e-3f);
        frame(new Vec3(0, 71, 40));
        // At 40 blocks off, the view is no longer drawn.
        frame(new Vec3(0, 71, 40));
        assertEquals(0, PortalRenderer.getViewsLastFrame());
    }

    @Test
    void aFrozenFrustumIsCarriedThroughThePortalThePlayerCrossed() {
        Matrix4f view = new Matrix4f();
        Matrix4f projection = minecraft.gameRenderer.getProjectionMatrix();
        // Freezes a frustum taken at (0, 71, 10) with an identity view matrix and the game's
        // current projection.
        minecraft.levelRenderer.captureFrustum(view, projection, 0, 71, 10,
            new net.minecraft.client.renderer.culling.Frustum(view, projection));
        try {
            // Crossing the portal moves the captured frustum's position through the portal's +1000
            // x offset.
            IPFrustumCapture.onPlayerCrossed(portal);
            ClientLevel nether = ClientWorldLoader.getWorld(Level.NETHER);
            ClientWorldLoader.withSwitchedWorld(nether, () -> {
                // The frame is drawn from inside the nether, with the nether switched in as the
                // client world.
                frame(new Vec3(1000, 71, -5));
                assertEquals(new Vec3(1000, 71, 10), IPFrustumCapture.cullingPos());
                // The nether's renderer culls from the captured camera carried through the portal.
                Vector3d pos = ((IPLevelRendererFrustumAccessor) minecraft.levelRenderer).ip_getFrustumPos();
                // The level renderer's frustum position is the carried one, (1000, 71, 10), not
                // the new camera at (1000, 71, -5).
                assertEquals(new Vector3d(1000, 71, 10), pos);
            });
        } finally {
            minecraft.levelRenderer.killFrustum();
        }
    }

    @Test
    void theGuardStepsViewsDownUnderTheTargetAndBackUpAfter() throws InterruptedException {
        // A target of 240 fps is above what 10 ms sleeps allow, so the guard sees slow frames.
        config.portalFrameRateTarget = 240;
        Vec3 camera = new Vec3(0, 71, 10);
        // Slow frames (about 100 fps) past the new world's settle time step the views down.
        long until = System.nanoTime() + 4_500_000_000L;
        // Loops until the guard reports step 2, bounded by a deadline of 4.5 s.
        while (System.nanoTime() < until && !IPViewGuard.debugText().contains("step 2")) {
            frame(camera);
            Thread.sleep(10);
        }
        assertTrue(IPViewGuard.debugText().contains("step 2"), IPViewGuard.debugText());
        // Fast frames restore them once the step has held for its delay.
        until = System.nanoTime() + 4_000_000_000L;
        // No sleep in this loop, so the frames run fast and the guard can step back to 0, bounded
        // by a deadline of 4 s.
        while (System.nanoTime() < until && !IPViewGuard.debugText().contains("step 0")) {
            frame(camera);
        }
        assertTrue(IPViewGuard.debugText().contains("step 0"), IPViewGuard.debugText());
    }
}
