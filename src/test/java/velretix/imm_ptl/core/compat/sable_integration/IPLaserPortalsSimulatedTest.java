/*
 * Checks how a laser pointer's beam is drawn when it meets a portal, using the stencil renderer
 * and then the Iris renderer. A north-facing laser block entity sits at z 5 in front of a portal
 * at z 0 that leads to x 100.5 in the same dimension. The laser is ticked and rendered, and its
 * own beam is read back from the last uploaded mesh. Posting the after-block-entities stage event
 * then draws the leg beyond the portal, and this is done once for each renderer.
 * IPCGlobal.renderer is shared global state, and the finally block always resets it to the stencil
 * renderer.
 */
package velretix.imm_ptl.core.compat.sable_integration;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.PoseStack;

import dev.simulated_team.simulated.content.blocks.lasers.AbstractLaserBlockEntity;
import dev.simulated_team.simulated.content.blocks.lasers.laser_pointer.LaserPointerRenderer;
import dev.simulated_team.simulated.index.SimRenderTypes;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Matrix4f;
import org.joml.Vector4f;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

import velretix.imm_ptl.core.IPCGlobal;
import velretix.imm_ptl.core.TestGame;
import velretix.imm_ptl.core.compat.iris_compatibility.IrisPortalRenderer;
import velretix.imm_ptl.core.portal.Portal;
import velretix.imm_ptl.core.render.PortalViewScene;

/**
 * A laser pointer's beam meeting a portal: its own beam ends at the portal, and the leg behind the
 * portal is drawn there, cut at the exit, also while a shader pack renders portals.
 */
@Tag("simulated")
class IPLaserPortalsSimulatedTest {
    /**
     * The type is made from the id string alone, and the renderer is registered under it. The
     * dispatcher's getRenderer(laser) finds that renderer through the laser's type.
     */
    private static final BlockEntityType<AbstractLaserBlockEntity> LASER_POINTER = new BlockEntityType<>("simulated:laser_pointer");

    @Test
    void aBeamIsDrawnThroughAPortal() {
        Minecraft minecraft = Minecraft.getInstance();
        // Joining the local server sets minecraft.level, which every later step here reads.
        minecraft.joinLocalServer(TestGame.get().player());
        ClientLevel level = minecraft.level;
        minecraft.getBlockEntityRenderDispatcher().register(LASER_POINTER, new LaserPointerRenderer(new Vector4f(1, 0, 0, 1)));
        // The entry is at z 0 on the laser's line x 0.5, y 70.5, and the exit is at (100.5, 70.5,
        // 0).
        Portal portal = PortalViewScene.portal(level, new Vec3(0.5, 70.5, 0), level.dimension(), new Vec3(100.5, 70.5, 0));
        BlockPos pos = new BlockPos(0, 70, 5);
        // Overriding facing() to NORTH points the beam toward -z, at the portal. The stone state
        // is only a placeholder for the constructor.
        AbstractLaserBlockEntity laser = new AbstractLaserBlockEntity(LASER_POINTER, pos, Blocks.STONE.defaultBlockState()) {
            @Override
            protected Direction facing() {
                return Direction.NORTH;
            }
        };
        // The entity is placed in the client level before the tick, so the tick and the renderer
        // see it in the world.
        level.setBlockEntity(laser);
        try {
            laser.getLaser().tick();
            MultiBufferSource.BufferSource buffers = minecraft.renderBuffers().bufferSource();
            PoseStack pose = new PoseStack();
            // Translating to the block position gives vertices in world coordinates, so the first
            // assertBeam passes Vec3.ZERO as the camera.
            pose.translate(pos.getX(), pos.getY(), pos.getZ());
            ((LaserPointerRenderer) minecraft.getBlockEntityRenderDispatcher().getRenderer(laser))
                .render(laser, 0, pose, buffers, 0, 0);
            // Ending only the laser render type uploads that batch now, so getLastDrawn returns
            // the beam's mesh. Expected: x 0.5, from the portal plane z 0 to the block centre z
            // 5.5.
            buffers.endBatch(SimRenderTypes.laser());
            assertBeam(BufferUploader.getLastDrawn(), Vec3.ZERO, 0.5, 0, 5.5);

            // Stage-event vertices are relative to this camera, and assertBeam adds it back. The
            // leg beyond the exit runs from z 0 to -10.5 at x 100.5.
            Vec3 camera = new Vec3(100, 71, 10);
            minecraft.gameRenderer.getMainCamera().setPosition(camera);
            afterBlockEntities();
            assertBeam(BufferUploader.getLastDrawn(), camera, 100.5, -10.5, 0);

            IPCGlobal.renderer = IrisPortalRenderer.instance;
            // The draw count is taken before the event. If it is unchanged afterwards, the Iris
            // path buffered the beam rather than uploading it at once.
            int draws = BufferUploader.getDrawCount();
            afterBlockEntities();
            assertEquals(draws, BufferUploader.getDrawCount(), "the beam went to Iris's block entity type");
            // Ending every batch flushes what the Iris path buffered, and the same leg must then
            // be the last mesh drawn.
            buffers.endBatch();
            assertBeam(BufferUploader.getLastDrawn(), camera, 100.5, -10.5, 0);
        } finally {
            // The renderer global outlives this test, so it is restored here. Removing the laser
            // and discarding the portal clear the shared client level.
            IPCGlobal.renderer = IPCGlobal.rendererUsingStencil;
            laser.setRemoved();
            portal.discard();
        }
    }

    /**
     * Identity matrices and a frustum built from them stand in for a real frame. Only the main
     * camera carries real state into the handlers.
     */
    private static void afterBlockEntities() {
        Minecraft minecraft = Minecraft.getInstance();
        NeoForge.EVENT_BUS.post(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_BLOCK_ENTITIES, minecraft.levelRenderer,
            new Matrix4f(), new Matrix4f(), minecraft.gameRenderer.getMainCamera(), new Frustum(new Matrix4f(), new Matrix4f())));
    }

    /** The drawn beam lies along z from minZ to maxZ at x, y 70.5, in world coordinates. */
    private static void assertBeam(MeshData mesh, Vec3 camera, double x, double minZ, double maxZ) {
        // Starting at the extremes lets the first vertex set both bounds. An empty mesh would fail
        // the z checks that follow.
        double low = Double.MAX_VALUE;
        double high = -Double.MAX_VALUE;
        for (MeshData.Vertex vertex : mesh.vertices) {
            // The wider 0.07 tolerance on x leaves room for the beam's width, while y and the z
            // ends must match to 1e-3.
            assertEquals(x, vertex.x + camera.x, 0.07);
            assertEquals(70.5, vertex.y + camera.y, 1e-3);
            low = Math.min(low, vertex.z + camera.z);
            high = Math.max(high, vertex.z + camera.z);
        }
        assertEquals(minZ, low, 1e-3);
        assertEquals(maxZ, high, 1e-3);
    }
}
