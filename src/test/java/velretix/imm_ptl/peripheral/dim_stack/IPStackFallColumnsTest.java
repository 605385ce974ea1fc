/*
 * Checks the stacked-dimension fall effect on the client by rendering one real frame. The test
 * links the overworld's floor and the nether's top with a pair of world-wide vertical portals in
 * global portal storage. It puts one water block on the floor, renders from straight above it, and
 * inspects the last mesh uploaded. The finally block undoes every change so the shared game is
 * left as it was.
 */
package velretix.imm_ptl.peripheral.dim_stack;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.MeshData;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

import velretix.imm_ptl.core.ClientWorldLoader;
import velretix.imm_ptl.core.TestGame;
import velretix.imm_ptl.core.portal.Portal;
import velretix.imm_ptl.core.portal.global_portals.GlobalPortalStorage;
import velretix.imm_ptl.core.portal.global_portals.VerticalConnectingPortal;

/**
 * Water on the floor of a world stacked above another falls as fading columns in the world below.
 */
@Tag("render-mods")
class IPStackFallColumnsTest {
    private final Minecraft minecraft = Minecraft.getInstance();

    /**
     * Adds a 4096 by 4096 portal, spanning +X and axisH, to the level's global storage. The caller
     * keeps the returned portal so it can remove it afterwards.
     */
    private static Portal connector(ClientLevel level, Vec3 origin, Vec3 axisH, ClientLevel to, Vec3 destination) {
        Portal portal = new VerticalConnectingPortal(VerticalConnectingPortal.ENTITY_TYPE, level);
        portal.setOriginPos(origin);
        portal.setOrientation(new Vec3(1, 0, 0), axisH);
        portal.setSize(4096, 4096);
        portal.setDestDim(to.dimension());
        portal.setDestination(destination);
        GlobalPortalStorage.get(level).data.add(portal);
        return portal;
    }

    @Test
    void fluidOnTheFloorFallsAsFadingColumnsBelow() {
        TestGame.get();
        ClientLevel upper = minecraft.level;
        ClientLevel lower = ClientWorldLoader.getWorld(Level.NETHER);
        // Chunk 0, 0 covers block 3, -64, 3 in x and z, in both levels.
        upper.getChunkSource().replaceWithPacketData(0, 0);
        lower.getChunkSource().replaceWithPacketData(0, 0);
        // The overworld's floor (facing up) leads to the nether's top, whose ceiling leads back.
        Portal floor = connector(upper, new Vec3(0, -64, 0), new Vec3(0, 0, -1), lower, new Vec3(0, 256, 0));
        // Reversing axisH relative to the floor turns this face the other way. It maps the
        // nether's y 256 back to the overworld's y -64, the inverse of the floor.
        Portal ceiling = connector(lower, new Vec3(0, 256, 0), new Vec3(0, 0, 1), upper, new Vec3(0, -64, 0));
        BlockPos water = new BlockPos(3, -64, 3);
        upper.setBlock(water, Blocks.WATER.defaultBlockState(), 3);
        try {
            minecraft.cameraEntity = null;
            minecraft.tick();
            // Pitch 90 looks straight down. At y -60 the camera is 4 blocks above the floor, which
            // the floor maps to 4 blocks above the nether's top, and x, z 3.5 centre it on the
            // water.
            minecraft.gameRenderer.getMainCamera().setPosition(new Vec3(3.5, -60, 3.5));
            minecraft.gameRenderer.getMainCamera().setRotation(0, 90);
            minecraft.gameRenderer.render(DeltaTracker.of(1), true);
            MeshData drawn = BufferUploader.getLastDrawn();
            // Four open sides, eight one-block segments down into the nether's air, both faces.
            assertEquals(4 * 8 * 2 * 4, drawn.vertexCount());
            // Relative to the camera 4 blocks above the nether's top, under the source block.
            for (MeshData.Vertex vertex : drawn.vertices) {
                // Vertex y is relative to the camera, so the nether's top is at y -4.
                float depth = -4 - vertex.y;
                // Alpha falls linearly from 255 at the top to 0 eight blocks down, within 1. For
                // example, y -8 gives depth 4 and round(0.5 * 255) = 128.
                assertEquals(Math.round((1 - depth / 8) * 255), vertex.alpha(), 1, "fading with depth");
                // The camera sits over the block's centre.
                assertTrue(Math.abs(vertex.x) < 0.5 && Math.abs(vertex.z) < 0.5, "under the source block");
            }
        } finally {
            // Cleaning up in finally leaves no water, portal or null camera entity behind, even
            // when an assertion fails.
            upper.removeBlock(water, false);
            GlobalPortalStorage.get(upper).data.remove(floor);
            GlobalPortalStorage.get(lower).data.remove(ceiling);
            minecraft.cameraEntity = minecraft.player;
        }
    }
}
