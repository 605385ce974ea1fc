/*
 * Which chunk columns around the camera a portal view already draws as real terrain, so that Distant
 * Horizons' terrain shader can drop its LODs there: a bit mask over a grid of GRID x GRID chunks
 * centred on the camera's chunk, a bit set where the destination world has the chunk loaded. It is
 * worked out once a frame per portal view.
 */
package velretix.imm_ptl.core.compat.dh_integration;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.phys.Vec3;

import velretix.imm_ptl.core.ClientWorldLoader;
import velretix.imm_ptl.core.portal.Portal;
import velretix.imm_ptl.core.render.context_management.PortalRendering;
import velretix.imm_ptl.core.render.context_management.RenderStates;

public final class IPDhPortalDrawnChunks {
    /** Chunks per side of the grid; 32 x 32 bits make 32 ints. */
    private static final int GRID = 32;

    private static final int[] mask = new int[GRID * GRID / 32];
    private static final float[] cameraInGrid = new float[2];
    private static boolean active;
    private static int frame = -1;
    private static int layer = -1;
    private static Portal portal;
    private static Vec3 cameraPos;

    private IPDhPortalDrawnChunks() {
    }

    public static void init() {
        active = false;
    }

    /** A portal view is drawn now and its world has some of the grid's chunks. */
    public static boolean isActive() {
        update();
        return active;
    }

    /** The camera in grid chunk units, x and z. */
    public static float[] cameraInGrid() {
        update();
        return cameraInGrid.clone();
    }

    public static int[] mask() {
        update();
        return mask.clone();
    }

    private static void update() {
        if (!PortalRendering.isRendering()) {
            active = false;
            frame = -1;
            return;
        }
        if (frame == RenderStates.frameIndex && layer == PortalRendering.getPortalLayer()
            && portal == PortalRendering.getRenderingPortal()
            && PortalRendering.getRenderingCameraPos().equals(cameraPos)) {
            return;
        }
        frame = RenderStates.frameIndex;
        layer = PortalRendering.getPortalLayer();
        portal = PortalRendering.getRenderingPortal();
        cameraPos = PortalRendering.getRenderingCameraPos();
        java.util.Arrays.fill(mask, 0);
        active = false;
        ClientLevel world = ClientWorldLoader.getOptionalWorld(PortalRendering.getRenderingPortal().getDestDim());
        Vec3 camera = PortalRendering.getRenderingCameraPos();
        int originX = (int) Math.floor(camera.x / 16) - GRID / 2;
        int originZ = (int) Math.floor(camera.z / 16) - GRID / 2;
        cameraInGrid[0] = (float) (camera.x / 16 - originX);
        cameraInGrid[1] = (float) (camera.z / 16 - originZ);
        if (world == null) {
            return;
        }
        for (int x = 0; x < GRID; x++) {
            for (int z = 0; z < GRID; z++) {
                if (world.getChunkSource().hasChunk(originX + x, originZ + z)) {
                    int bit = z * GRID + x;
                    mask[bit >> 5] |= 1 << (bit & 31);
                    active = true;
                }
            }
        }
    }
}
