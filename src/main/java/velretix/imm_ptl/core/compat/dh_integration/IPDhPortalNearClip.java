/*
 * Estimates how far from the camera the destination world of the portal being rendered is backed
 * by loaded client chunks. It probes the destination's chunk source outward along the four
 * horizontal axes from the camera (for global portals) or from the destination point, and turns
 * the shortest run into a block distance. coveredDistance gives a conservative covered radius,
 * terrainReach a cached outer reach, and shaderFar uses terrainReach to clamp a shader far plane
 * while DH is drawing.
 */
package velretix.imm_ptl.core.compat.dh_integration;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

import velretix.imm_ptl.core.ClientWorldLoader;
import velretix.imm_ptl.core.portal.Portal;
import velretix.imm_ptl.core.render.context_management.PortalRendering;
import velretix.imm_ptl.core.render.context_management.RenderStates;

/**
 * Distances up to which a rendered portal's destination is backed by loaded chunks,
 * used to clip far planes while Distant Horizons renders.
 */
public final class IPDhPortalNearClip {
    
    // Upper bound on the chunks walked in each direction
    private static final int MAX_PROBE_CHUNKS = 96;
    
    /**
     * Distance from the camera covered by loaded destination chunks while rendering a portal.
     * {@link Double#POSITIVE_INFINITY} when not rendering a portal, 0 when the destination
     * world isn't loaded.
     */
    public static double coveredDistance() {
        if (!PortalRendering.isRendering()) {
            return Double.POSITIVE_INFINITY;
        }
        
        Portal portal = PortalRendering.getRenderingPortal();
        ClientLevel destWorld = ClientWorldLoader.getWorld(portal.getDestDim());
        // The destination dimension has no client world loaded, so no distance counts as covered.
        if (destWorld == null) {
            return 0.0;
        }
        
        if (portal.isGlobalPortal) {
            // Global portals: measure around the camera
            int chunks = loadedChunksAlongAxes(destWorld.getChunkSource(), PortalRendering.getRenderingCameraPos());
            // For example, 5 loaded chunks per axis gives 4 * 16 - 22.63 ≈ 41.4 blocks; a run of 0
            // chunks gives a negative value, which is clamped to 0.
            return Math.max(0.0, (chunks - 1) * 16.0 - CHUNK_CENTRE_OFFSETS);
        }
        else {
            Vec3 dest = portal.getDestPos();
            // Loaded radius around the destination, minus the diagonal chunk offset
            double drawnRadius = (loadedChunksAlongAxes(destWorld.getChunkSource(), dest) - 1) * 16.0 - CHUNK_CENTRE_OFFSETS;
            // Account for the extent of the portal's destination area
            double portalRadius = portal.getDestAreaRadiusEstimation();
            // The distance from the camera to the near edge of the destination area, approximated
            // as a sphere of portalRadius around the destination.
            double cameraToPortal = Math.max(0.0, PortalRendering.getRenderingCameraPos().distanceTo(dest) - portalRadius);
            // The portal radius is subtracted twice: once for the near edge and once more because
            // the loaded area is centred on the destination. For example, camera 100 away, radius
            // 10, drawnRadius 41.4 gives 90 + 41.4 - 10 = 121.4.
            return Math.max(0.0, cameraToPortal + drawnRadius - portalRadius);
        }
    }
    
    // Cache of terrainReach() per (frame, layer, portal)
    private static int reachFrame = -1;
    /**
     * The layer is kept with the frame because one frame renders the same portal at several portal
     * layers.
     */
    private static int reachLayer = -1;
    @Nullable
    private static Portal reachPortal = null;
    private static double reach = Double.POSITIVE_INFINITY;
    
    /**
     * Distance from the camera to which the destination world's loaded chunks reach while
     * rendering a portal, at least 16 blocks past the destination.
     * {@link Double#POSITIVE_INFINITY} when not rendering a portal or the destination world
     * isn't loaded.
     */
    public static double terrainReach() {
        if (!PortalRendering.isRendering()) {
            return Double.POSITIVE_INFINITY;
        }
        Portal portal = PortalRendering.getRenderingPortal();
        int frame = RenderStates.frameIndex;
        int layer = PortalRendering.getPortalLayer();
        // Portals are compared by identity, so a different Portal object for the same portal
        // recomputes the value.
        if (frame == reachFrame && layer == reachLayer && portal == reachPortal) {
            return reach;
        }
        reachFrame = frame;
        reachLayer = layer;
        reachPortal = portal;
        ClientLevel destWorld = ClientWorldLoader.getWorld(portal.getDestDim());
        // Unlike coveredDistance, a missing destination world here means no clipping, so the
        // result is infinite.
        if (destWorld == null) {
            reach = Double.POSITIVE_INFINITY;
            return reach;
        }
        if (portal.isGlobalPortal) {
            // At least one chunk (16 blocks) of reach, even when no neighbouring chunk is loaded.
            reach = Math.max(16.0, (loadedChunksAlongAxes(destWorld.getChunkSource(),
                PortalRendering.getRenderingCameraPos()) - 1) * 16.0);
        }
        else {
            Vec3 dest = portal.getDestPos();
            double drawn = (loadedChunksAlongAxes(destWorld.getChunkSource(), dest) - 1) * 16.0;
            // Adds the loaded radius to the full camera-to-destination distance, with no
            // portal-radius correction.
            reach = PortalRendering.getRenderingCameraPos().distanceTo(dest) + Math.max(16.0, drawn);
        }
        return reach;
    }
    
    /**
     * Shrinks the shader far plane to {@link #terrainReach} (at least 32 blocks) when DH renders
     * during portal rendering and that reach is closer. Returns {@code blocks} otherwise.
     */
    public static int shaderFar(int blocks, boolean dhRendering) {
        if (!dhRendering || !PortalRendering.isRendering()) {
            return blocks;
        }
        double terrain = terrainReach();
        // A far plane is only ever shrunk, never grown. For example, blocks 256 and terrain 100.2
        // give 101; terrain 20.3 gives the 32 floor.
        return terrain < blocks ? Math.max(32, (int) Math.ceil(terrain)) : blocks;
    }
    
    /**
     * About 22.63 blocks: the diagonal of a chunk, subtracted so that a position anywhere inside
     * the edge chunks is still counted as covered.
     */
    private static final double CHUNK_CENTRE_OFFSETS = 16.0 * Math.sqrt(2.0);
    
    /**
     * Fewest loaded chunks walking outward from {@code pos}'s chunk along +-X and +-Z,
     * capped at {@link #MAX_PROBE_CHUNKS}.
     */
    private static int loadedChunksAlongAxes(ChunkSource chunks, Vec3 pos) {
        // The centre chunk itself is not probed; the counts are of neighbours along each axis.
        int centreX = SectionPos.blockToSectionCoord(pos.x);
        int centreZ = SectionPos.blockToSectionCoord(pos.z);
        int fewest = MAX_PROBE_CHUNKS;
        for (int[] direction : new int[][]{{1, 0}, {-1, 0}, {0, 1}, {0, -1}}) {
            int count = 0;
            // Because the bound is the minimum so far, later directions stop at that minimum and
            // fewest can only shrink. For example, runs of 10 and then 4 leave fewest at 4, and
            // the remaining directions probe at most 4 chunks.
            while (count < fewest
                && chunks.hasChunk(
                centreX + direction[0] * (count + 1),
                centreZ + direction[1] * (count + 1)
            )) {
                count++;
            }
            // Each completed count is at most the previous fewest, so assigning it keeps the
            // running minimum.
            fewest = count;
        }
        return fewest;
    }
    
    private IPDhPortalNearClip() {
    }
}
