// Stand-in for Distant Horizons' RenderBufferHandler: builds the list of LOD columns (64 blocks wide,
// within the LOD render distance of the camera) that the culling frustum lets through.
package com.seibel.distanthorizons.core.render;

import com.seibel.distanthorizons.api.interfaces.override.rendering.IDhApiCullingFrustum;
import com.seibel.distanthorizons.core.config.Config;

import java.util.ArrayList;
import java.util.List;

public class RenderBufferHandler {
    public static final int COLUMN_WIDTH = 64;
    private static final int DETAIL_LEVEL = 6;

    private final List<int[]> renderList = new ArrayList<>();

    /** Each kept column as {minX, minZ, width}. */
    public List<int[]> buildRenderList(IDhApiCullingFrustum frustum, double cameraX, double cameraZ) {
        renderList.clear();
        int radius = Config.Client.Advanced.Graphics.Quality.lodChunkRenderDistanceRadius.get() * 16 / COLUMN_WIDTH;
        int centerX = Math.floorDiv((int) Math.floor(cameraX), COLUMN_WIDTH);
        int centerZ = Math.floorDiv((int) Math.floor(cameraZ), COLUMN_WIDTH);
        for (int x = centerX - radius; x < centerX + radius; x++) {
            for (int z = centerZ - radius; z < centerZ + radius; z++) {
                int minX = x * COLUMN_WIDTH;
                int minZ = z * COLUMN_WIDTH;
                if (frustum.intersects(minX, minZ, COLUMN_WIDTH, DETAIL_LEVEL)) {
                    renderList.add(new int[] {minX, minZ, COLUMN_WIDTH});
                }
            }
        }
        return List.copyOf(renderList);
    }
}
