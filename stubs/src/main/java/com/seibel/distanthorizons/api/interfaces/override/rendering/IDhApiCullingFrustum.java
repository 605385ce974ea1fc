// Stand-in for Distant Horizons' IDhApiCullingFrustum: whether a LOD column is in view.
package com.seibel.distanthorizons.api.interfaces.override.rendering;

public interface IDhApiCullingFrustum {
    boolean intersects(int lodBlockPosMinX, int lodBlockPosMinZ, int lodBlockWidth, int lodDetailLevel);
}
