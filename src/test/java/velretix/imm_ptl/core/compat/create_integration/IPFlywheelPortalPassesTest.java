/*
 * Tests Flywheel in three cases: picking a render origin during a portal pass, uploading the clip
 * plane to programs, and rebuilding carriage models at the start of a level draw. Portal passes
 * are simulated by pushing a portal layer onto `PortalRendering` and always popping it in
 * `finally`, so the layer stack stays balanced for the other tests.
 */
package velretix.imm_ptl.core.compat.create_integration;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.simibubi.create.content.contraptions.render.ContraptionVisual;
import com.simibubi.create.content.trains.entity.CarriageContraption;
import com.simibubi.create.content.trains.entity.CarriageContraptionEntity;

import dev.engine_room.flywheel.api.backend.BackendManager;
import dev.engine_room.flywheel.api.backend.RenderContext;
import dev.engine_room.flywheel.backend.Backends;
import dev.engine_room.flywheel.backend.engine.EngineImpl;
import dev.engine_room.flywheel.backend.engine.embed.EmbeddedEnvironment;
import dev.engine_room.flywheel.backend.engine.embed.GlobalEnvironment;
import dev.engine_room.flywheel.backend.gl.shader.GlProgram;
import dev.engine_room.flywheel.impl.event.RenderContextImpl;
import dev.engine_room.flywheel.impl.visualization.VisualizationManagerImpl;

import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.Vec3i;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

import velretix.imm_ptl.core.portal.Portal;
import velretix.imm_ptl.core.render.FrontClipping;
import velretix.imm_ptl.core.render.context_management.PortalRendering;

/**
 * Flywheel's passes in portal views: a portal pass keeps Flywheel's render origin, its programs
 * clip at the portal's plane, and each level draw's start has carriage copies whose model was
 * built for another cut rebuilt.
 */
@Tag("create")
class IPFlywheelPortalPassesTest {
    @Test
    void aPortalPassKeepsFlywheelsRenderOriginUnlessTheCameraIsFar() throws ReflectiveOperationException {
        CreateScenes.server();
        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel level = minecraft.level;
        VisualizationManagerImpl manager = VisualizationManagerImpl.get(level);
        Camera camera = new Camera();
        RenderContext context = RenderContextImpl.create(minecraft.levelRenderer, level, minecraft.renderBuffers(),
            new Matrix4f(), new Matrix4f(), camera, 1);
        // The instancing backend is chosen so that `onStartLevelRender` drives a real engine.
        // Resetting it to null in `finally` leaves no backend selected for later tests.
        BackendManager.chooseBackend(Backends.INSTANCING);
        try {
            camera.setPosition(new Vec3(0.5, 70, 0.5));
            manager.renderDispatcher().onStartLevelRender(context);
            // With the camera at (0.5, 70, 0.5), the origin is the camera's block, (0, 70, 0).
            assertEquals(new Vec3i(0, 70, 0), IPFlywheelEmbeddings.engineOf(manager).renderOrigin());

            PortalRendering.pushPortalLayer(new Portal(Portal.ENTITY_TYPE, level));
            try {
                // A move of 3000 by 4000 blocks inside a portal pass leaves the origin at (0, 70,
                // 0).
                camera.setPosition(new Vec3(3000.5, 70, 4000.5));
                manager.renderDispatcher().onStartLevelRender(context);
                assertEquals(new Vec3i(0, 70, 0), IPFlywheelEmbeddings.engineOf(manager).renderOrigin());
                // Only the move to x 9000.5 shifts the origin to (9000, 70, 0).
                camera.setPosition(new Vec3(9000.5, 70, 0.5));
                manager.renderDispatcher().onStartLevelRender(context);
                assertEquals(new Vec3i(9000, 70, 0), IPFlywheelEmbeddings.engineOf(manager).renderOrigin());
            } finally {
                PortalRendering.popPortalLayer();
            }
            // Outside any portal pass, the same 3000 by 4000 move does shift the origin.
            camera.setPosition(new Vec3(3000.5, 70, 4000.5));
            manager.renderDispatcher().onStartLevelRender(context);
            assertEquals(new Vec3i(3000, 70, 4000), IPFlywheelEmbeddings.engineOf(manager).renderOrigin());
        } finally {
            BackendManager.chooseBackend(null);
        }
    }

    @Test
    void flywheelProgramsDrawnInAPortalPassGetItsClipPlane() {
        CreateScenes.server();
        // The program declares only the portal clip uniform, so it is the only value set up by
        // `setupDraw`.
        GlProgram program = new GlProgram(List.of(IPFlywheelPortalClip.UNIFORM));
        PortalRendering.pushPortalLayer(new Portal(Portal.ENTITY_TYPE, Minecraft.getInstance().level));
        // The swap installs the plane (0, 0, 1, −3) and returns the previous equation. That saved
        // equation is put back in `finally`.
        double[] outer = FrontClipping.swapClipEquationBeforeModelView(new double[]{0, 0, 1, -3});
        try {
            GlobalEnvironment.INSTANCE.setupDraw(program);
            assertArrayEquals(new float[]{0, 0, 1, -3}, program.getVec4(IPFlywheelPortalClip.UNIFORM));
        } finally {
            FrontClipping.swapClipEquationBeforeModelView(outer);
            PortalRendering.popPortalLayer();
        }
        // An embedded environment drawn outside a portal pass gets (0, 0, 0, 1). The zero normal
        // with w = 1 gives every vertex a clip distance of 1, so nothing is cut away.
        new EmbeddedEnvironment(new EngineImpl(), null, 0).setupDraw(program);
        assertArrayEquals(new float[]{0, 0, 0, 1}, program.getVec4(IPFlywheelPortalClip.UNIFORM));
    }

    @Test
    void aLevelDrawRebuildsCarriagesBuiltForAnotherCut() {
        CreateScenes.server();
        Minecraft minecraft = Minecraft.getInstance();
        CarriageContraptionEntity copy = new CarriageContraptionEntity(CarriageContraptionEntity.TYPE, minecraft.level);
        CarriageContraption contraption = new CarriageContraption();
        copy.setContraption(contraption);
        var visual = new ContraptionVisual<>(new EmbeddedEnvironment(new EngineImpl(), null, 0), copy, 1);
        // Its model was built while Create cut it at a portal; the cut is gone.
        ((IPCarriageCrossingHolder) contraption).ip_setRenderedKey(42);
        // The version is read before the frame. A higher value afterwards shows that the frame
        // rebuilt the carriage's model.
        int version = contraption.structureVersion();
        minecraft.gameRenderer.render(DeltaTracker.of(1), true);
        assertTrue(contraption.structureVersion() > version);
        // The crossing holds the visual's embedding weakly: kept alive through the frame.
        java.lang.ref.Reference.reachabilityFence(visual);
    }
}
