/*
 * Renders one frame with the camera facing a 4 x 4 overworld portal into the nether, and checks
 * what hooks into other loaded mods report while the portal's view is drawn and after the frame.
 * Most tests go through inPortalPass, which listens on the NeoForge event bus for the after-level
 * stage, samples a probe only while PortalRendering reports a portal pass, and requires exactly
 * one sample. setUp builds the portal the tests share and tearDown discards it, so each test
 * starts with one portal. The last test skips inPortalPass and drives Vista's feed renderer
 * directly.
 */
package velretix.imm_ptl.core.compat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.enzonic.aeronauticswinds.client.ocean.ShoreSim;
import com.github.razorplay01.sway.client.SwayEngine;
import com.mojang.blaze3d.pipeline.TextureTarget;

import dev.tr7zw.entityculling.EntityCullingModBase;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.diebuddies.render.MainRenderer;
import net.mehvahdjukaar.vista.client.ViewFinderController;
import net.mehvahdjukaar.vista.client.renderer.SceneCameraSetup;
import net.mehvahdjukaar.vista.client.renderer.VistaLevelRenderer;
import net.mehvahdjukaar.vista.client.textures.perspective.PerspectiveTexture;
import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

import punchymoves.client.camera.ShoulderCameraController;
import velretix.imm_ptl.core.ClientWorldLoader;
import velretix.imm_ptl.core.TestGame;
import velretix.imm_ptl.core.platform_specific.IPConfig;
import velretix.imm_ptl.core.portal.Portal;
import velretix.imm_ptl.core.render.context_management.PortalRendering;
import velretix.imm_ptl.core.render.context_management.WorldRenderInfo;

/**
 * Frames with a portal in view, with the other mods loaded (tagged to run in their JVM): what the
 * hooks into those mods answer in the portal's pass.
 */
@Tag("compat-mods")
class IPPortalViewCompatTest {
    /**
     * The camera is 10 blocks in front of the portal plane at z = 0 and one block above the
     * portal's origin height.
     */
    private static final Vec3 CAMERA = new Vec3(0, 71, 10);

    private final Minecraft minecraft = Minecraft.getInstance();
    private ClientLevel overworld;
    private Portal portal;

    @BeforeEach
    void setUp() {
        TestGame.get();
        overworld = minecraft.level;
        minecraft.cameraEntity = null;
        IPConfig.getConfig().portalFrameRateTarget = 0;
        // A 4 x 4 portal at z = 0 facing +z, into the nether high above its sea.
        portal = new Portal(Portal.ENTITY_TYPE, overworld);
        portal.setOriginPos(new Vec3(0, 70, 0));
        portal.setOrientation(new Vec3(1, 0, 0), new Vec3(0, 1, 0));
        portal.setSize(4, 4);
        portal.setDestDim(Level.NETHER);
        // The camera sits at (0, 1, 10) from the portal's origin, and the Vista test expects the
        // portal pass to see it at (1000, 201, 10) in the nether.
        portal.setDestination(new Vec3(1000, 200, 0));
        overworld.addFreshEntity(portal);
    }

    @AfterEach
    void tearDown() {
        // Without this the next test's portal would stand beside this one, and a frame could draw
        // two portal passes and fail the one-pass check.
        portal.discard();
        minecraft.cameraEntity = minecraft.player;
    }

    /** Runs a frame looking at the portal; returns what the probe saw after the portal's pass. */
    private <T> List<T> inPortalPass(Supplier<T> probe) {
        List<T> seen = new ArrayList<>();
        // The listener fires at every level stage, in the main pass and in portal passes; the
        // stage check and PortalRendering.isRendering() keep only the end of the portal's level
        // pass.
        Consumer<RenderLevelStageEvent> listener = event -> {
            if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_LEVEL && PortalRendering.isRendering()) {
                seen.add(probe.get());
            }
        };
        NeoForge.EVENT_BUS.addListener(listener);
        try {
            minecraft.gameRenderer.getMainCamera().setPosition(CAMERA);
            // A yaw of 180 with a pitch of 0 faces north, toward the portal at z = 0.
            minecraft.gameRenderer.getMainCamera().setRotation(180, 0);
            // The portal pass runs inside this call, so the probe has already run by the time
            // render returns.
            minecraft.gameRenderer.render(DeltaTracker.of(1), true);
        } finally {
            // Unregistering in finally means a failed render cannot leave the listener on the bus
            // for later tests.
            NeoForge.EVENT_BUS.unregister(listener);
        }
        // Zero samples means the portal was not drawn; more than one means an extra pass got
        // through the filter.
        assertEquals(1, seen.size(), "one portal pass");
        return seen;
    }

    @Test
    void entityCullingShowsThePortalViewsEntitiesAndBlockEntitiesDuringThePasses() {
        ClientLevel nether = ClientWorldLoader.getWorld(Level.NETHER);
        CullableMob mob = new CullableMob(nether);
        // At z = -5 the mob is 15 blocks in front of the nether camera at (1000, 201, 10), which
        // looks north, so the portal's view includes it.
        mob.setPos(1000, 200, -5);
        nether.addFreshEntity(mob);
        try {
            // The flag reads true during the portal pass and false again after the frame, so it is
            // switched on only for the pass.
            assertEquals(List.of(true), inPortalPass(() -> EntityCullingModBase.instance.config.skipBlockEntityCulling));
            assertFalse(mob.isCulled());
            assertFalse(EntityCullingModBase.instance.config.skipBlockEntityCulling);
        } finally {
            mob.discard();
        }
    }

    @Test
    void badOptimizationsSkyColourCacheIsEmptyInThePortalPassAndPutBackAfter() throws Exception {
        ClientLevel nether = ClientWorldLoader.getWorld(Level.NETHER);
        Field cache = ClientLevel.class.getDeclaredField("bo$skyColorCache");
        cache.setAccessible(true);
        // A fresh object serves as a marker: assertSame can then prove that this exact instance
        // was put back, not a rebuilt cache.
        Object colours = new Object();
        cache.set(nether, colours);
        List<Object> inPass = inPortalPass(() -> {
            try {
                return cache.get(nether);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        });
        assertNull(inPass.get(0));
        assertSame(colours, cache.get(nether));
    }

    @Test
    void swayAndPhysicsModStepOncePerFrameAndNotInPortalPasses() {
        long steps = SwayEngine.steps();
        int draws = MainRenderer.getInstance().draws();
        // The frame holds a main pass and a portal pass, yet each counter rises by exactly one.
        inPortalPass(() -> null);
        assertEquals(steps + 1, SwayEngine.steps());
        assertEquals(draws + 1, MainRenderer.getInstance().draws());
    }

    @Test
    void punchyMovesDrawsTheOwnAvatarOpaqueInPortalViews() {
        // The camera is inside the player's head in the main view, so there the avatar is hidden.
        minecraft.player.setPos(CAMERA.x, CAMERA.y - minecraft.player.getEyeHeight(), CAMERA.z);
        // The probe is true only when the avatar is not skipped and its alpha is exactly 1.0F.
        List<Boolean> drawnOpaque = inPortalPass(() -> !ShoulderCameraController.shouldSkipLocalAvatarForCameraCollision()
            && ShoulderCameraController.localAvatarAlpha() == 1.0F);
        assertEquals(List.of(true), drawnOpaque);
        // After the frame the main view's hiding applies again.
        assertTrue(ShoulderCameraController.shouldSkipLocalAvatarForCameraCollision());
    }

    /**
     * The probe samples ShoreSim.isLive in the portal pass, where the camera is at height 201
     * rather than 71.
     */
    @Test
    void atmosphericsShoreSimulationKeepsThePlayersViewInPortalPasses() {
        // The main view is near sea level, the portal's view far above the nether's.
        assertEquals(List.of(true), inPortalPass(ShoreSim::isLive));
    }

    @Test
    void vistaViewfinderCameraIsMovedIntoThePortalView() {
        // The viewfinder looks from (5, 80, 5), but in the portal pass setupCamera is expected to
        // leave the camera at the portal's view position.
        ViewFinderController.lookThrough(new Vec3(5, 80, 5));
        try {
            Camera camera = minecraft.gameRenderer.getMainCamera();
            List<Vec3> placed = inPortalPass(() -> {
                ViewFinderController.setupCamera(camera);
                return camera.getPosition();
            });
            assertEquals(List.of(new Vec3(1000, 201, 10)), placed);
        } finally {
            // Clearing the viewfinder with null keeps later frames from rendering through it.
            ViewFinderController.lookThrough(null);
        }
    }

    @Test
    void vistaDrawsAFeedInTheViewfindersOwnWorldFromTheViewfindersCamera() {
        ClientLevel nether = ClientWorldLoader.getWorld(Level.NETHER);
        // A block entity with the viewfinder's type id, placed in the nether so that the feed has
        // a world of its own.
        BlockEntity viewFinder = new BlockEntity(new BlockEntityType<>("vista:viewfinder"), new BlockPos(1000, 80, 0),
            Blocks.STONE.defaultBlockState());
        viewFinder.setLevel(nether);
        UUID feed = UUID.randomUUID();
        TextureTarget canvas = new TextureTarget(256, 256, true, false);
        List<List<Object>> drawn = new ArrayList<>();
        // There is no portal filter here: every after-level stage is recorded, so the single entry
        // expected means the feed ran exactly one level pass.
        Consumer<RenderLevelStageEvent> listener = event -> {
            if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_LEVEL) {
                drawn.add(List.of(minecraft.level, WorldRenderInfo.getCurrent().description, event.getCamera().getPosition()));
            }
        };
        NeoForge.EVENT_BUS.addListener(listener);
        try {
            VistaLevelRenderer.doRender(minecraft, new PerspectiveTexture(feed, canvas), viewFinder,
                new SceneCameraSetup(new Vec3(1000.5, 80.5, 1.5), 0, 0), 70, false, null, null, null);
        } finally {
            NeoForge.EVENT_BUS.unregister(listener);
        }
        // The one pass ran in the nether, its render info is described by the feed's UUID, and the
        // camera sat at the scene setup's position.
        assertEquals(List.of(List.of(nether, feed, new Vec3(1000.5, 80.5, 1.5))), drawn);
        assertTrue(canvas.isStencilEnabled(), "the canvas got a stencil buffer for portal views");
        assertFalse(IPVistaFeeds.isDrawingFeed());
        // Once the feed is drawn, the feed flag is cleared and the client's level is the overworld
        // again.
        assertSame(overworld, minecraft.level);
    }
}
