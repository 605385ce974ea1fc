/*
 * Keeps a stack of per-pass limits for rendering through portals. beginPass works out a cut
 * radius, an LOD fog factor and an LOD reach from three inputs: the outer pass's top entries, the
 * portal's configured reach, and a ramp that depends on camera speed. It pushes all three values,
 * and endPass pops them, so calls must nest in pairs. Between those calls, the query methods read
 * only the top entries. They use them to cull portals, entities and particles, to cap search,
 * render and DH distances, and to shape shader pack and terrain fog. Terrain fog is only shaped
 * once onSetupFog has recorded the terrain fog mode.
 */
package velretix.imm_ptl.core.render;

import it.unimi.dsi.fastutil.doubles.DoubleArrayList;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.FogRenderer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

import velretix.imm_ptl.core.compat.sable_integration.IPPlotEntitiesClient;
import velretix.imm_ptl.core.platform_specific.IPConfig;
import velretix.imm_ptl.core.portal.Mirror;
import velretix.imm_ptl.core.portal.Portal;
import velretix.imm_ptl.core.portal.global_portals.GlobalTrackedPortal;
import velretix.imm_ptl.core.render.context_management.PortalRendering;
import velretix.imm_ptl.core.render.context_management.RenderStates;

/**
 * Limits how far rendering reaches through portals, following the portal
 * view distance config. Each portal pass pushes a cut radius (NaN for no cut)
 * and, when the pass has no cut but is partly past the vanilla render
 * distance, a LOD fog factor and reach. The pushed values drive culling,
 * render distance caps and fog.
 */
public final class IPPortalViewDistance {
    
    /** DH render distance per block of cut. */
    private static final double DH_FOG_PER_CUT = 0.8;
    /** Cut per block of render distance when the pack's fog is patched. */
    private static final double PATCHED_FAR_PER_CUT = 0.75;
    
    /** Shader pack uniforms for the portal fog start and end, in blocks. */
    public static final String PACK_FOG_START_UNIFORM = "ipa_portalFogStart";
    public static final String PACK_FOG_END_UNIFORM = "ipa_portalFogEnd";
    
    /** Whether the shader pack's fog reads the portal fog uniforms above. */
    public static volatile boolean packFogPatched = false;
    
    /** Cut radius per nested pass (NaN without a cut); the top is the current pass. */
    private static final DoubleArrayList cuts = new DoubleArrayList();
    /** LOD fog factor per pass (NaN without LOD fog). */
    private static final DoubleArrayList lodFogs = new DoubleArrayList();
    /** LOD fog reach per pass (NaN without one). */
    private static final DoubleArrayList lodReaches = new DoubleArrayList();
    
    /** The fog mode of the last fog setup, null when no fog is set up. */
    @Nullable
    private static FogRenderer.FogMode fogMode = null;
    
    /**
     * Shortest ramp length in blocks, used while the camera is slow or still.
     */
    private static final double RAMP_MIN_BLOCKS = 24.0;
    
    /**
     * The ramp length grows to the camera speed times this many seconds; 20 blocks/s gives 60
     * blocks, above the 24 minimum.
     */
    private static final double RAMP_SECONDS = 3.0;
    
    /**
     * LOD fog span as a fraction of the render distance: at 12 chunks (192 blocks) the span is 96
     * blocks.
     */
    private static final double LOD_FOG_SPAN = 0.5;
    
    /**
     * Time constant of the speed smoothing; frames farther apart than this reset the speed to 0.
     */
    private static final double SPEED_SMOOTHING_SECONDS = 0.25;
    
    /**
     * Smoothed camera speed in blocks per second, shared by every pass in a frame.
     */
    private static double cameraSpeed = 0;
    @Nullable
    private static Vec3 lastCameraPos = null;
    private static long lastCameraNanos = 0;
    /**
     * Frame index of the last speed update; starts at -1 so the first frame updates.
     */
    private static int lastCameraFrame = -1;
    
    private IPPortalViewDistance() {
    }
    
    /**
     * True if the portal's thin bounding box lies entirely beyond the current
     * cut. Always false when no cut is active.
     */
    public static boolean isPastCut(Portal portal, Vec3 camera) {
        return isPastCut(portal.getThinBoundingBox(), camera);
    }
    
    /**
     * Whether the entity's culling box, in world space, lies beyond the
     * current cut.
     */
    public static boolean isEntityPastCut(Entity entity) {
        // hasCut is checked first so the box is converted to world space only when a cut is
        // active.
        return hasCut()
            && isPastCut(
            IPPlotEntitiesClient.toWorld(entity, entity.getBoundingBoxForCulling()),
            PortalRendering.getRenderingCameraPos()
        );
    }
    
    /**
     * Whether the particle's box lies beyond the current cut.
     */
    public static boolean isParticlePastCut(AABB box) {
        return hasCut() && isPastCut(box, PortalRendering.getRenderingCameraPos());
    }
    
    private static boolean isPastCut(AABB box, Vec3 camera) {
        double cut = currentCut();
        if (Double.isNaN(cut)) {
            return false;
        }
        // Distance to the box: horizontal and vertical measured separately
        // (a cylindrical test).
        double dx = Math.max(0, Math.max(box.minX - camera.x, camera.x - box.maxX));
        double dy = Math.max(0, Math.max(box.minY - camera.y, camera.y - box.maxY));
        double dz = Math.max(0, Math.max(box.minZ - camera.z, camera.z - box.maxZ));
        // Example: a box 30 blocks off in x, 40 in z and 10 above is 50 blocks away horizontally,
        // so its distance is max(50, 10) = 50 and it is past a cut of 48.
        return Math.max(Math.sqrt(dx * dx + dz * dz), dy) > cut;
    }
    
    /** Portals that may cap the view distance: not fuse-view, global, global
     * tracked or mirror portals. */
    private static boolean applies(Portal portal) {
        return !portal.isFuseView()
            && !portal.isGlobalPortal
            && !(portal instanceof GlobalTrackedPortal)
            && !(portal instanceof Mirror);
    }
    
    /** Pushes one pass's cut, LOD fog and LOD reach. */
    public static void beginPass(Portal portal) {
        // computeCut reads the current top entries as the outer pass's values before pushing, and
        // pushes the LOD fog and reach itself, so all three stacks grow together.
        double cut = computeCut(portal);
        cuts.add(cut);
    }
    
    /**
     * Must follow a matching beginPass; popping an empty stack throws.
     */
    public static void endPass() {
        // Pops the entries pushed by beginPass.
        cuts.removeDouble(cuts.size() - 1);
        lodFogs.removeDouble(lodFogs.size() - 1);
        lodReaches.removeDouble(lodReaches.size() - 1);
    }
    
    private static double computeCut(Portal portal) {
        // Vanilla render distance in blocks; 12 chunks give 192.
        double full = Minecraft.getInstance().options.getEffectiveRenderDistance() * 16.0;
        double outer = currentCut();
        double outerLodFog = currentLodFog();
        // Nested passes inherit the outer pass's cut and LOD reach, scaled by the portal.
        double cut = Double.isNaN(outer) ? Double.NaN : outer * portal.getScale();
        double lodFog = Double.isNaN(outerLodFog) ? 1.0 : outerLodFog;
        double outerLodReach = currentLodReach();
        double lodReach = Double.isNaN(outerLodReach) ? Double.NaN : outerLodReach * portal.getScale();
        // A config of 0 or less leaves only the inherited values.
        int chunks = IPConfig.getConfig().portalViewDistance;
        if (chunks > 0 && applies(portal)) {
            // Example: portal corners up to 10 blocks away and a config of 4 chunks give a reach
            // of 74 blocks, under a full 192.
            double reach = farthestPortalPoint(portal) + chunks * 16.0;
            double distance = distanceToPortal(portal);
            double ramp = rampProgress(distance);
            if (reach < full) {
                double own = reach;
                double lodFogSpan = full * LOD_FOG_SPAN;
                // As the camera nears the portal, its reach ramps out past the
                // render distance into the LOD fog span.
                if (ramp > 0) {
                    // Example: 5 blocks from the portal with a still camera, the ramp is (25-5)/24
                    // = 0.833 and its smoothstep is 0.926, so own = 74 + (192+96-74)×0.926 ≈ 272.
                    // That is past 192, giving an LOD fog factor of (272-192)/96 ≈ 0.835 instead
                    // of a cut; 50 blocks away the ramp is 0 and the cut stays 74.
                    own += Math.max(0, full + lodFogSpan - own) * smoothstep(ramp);
                }
                if (own < full) {
                    // Only a smaller cut replaces the inherited one.
                    cut = Double.isNaN(cut) ? own : Math.min(cut, own);
                } else {
                    lodFog = Math.min(lodFog, (own - full) / lodFogSpan);
                }
            } else {
                // The reach is already past the render distance: no cut, only LOD fog.
                lodReach = Double.isNaN(lodReach) ? reach : Math.min(lodReach, reach);
                // Far from the portal the ramp is 0, so the factor drops to 0 (full fog); up close
                // it reaches 1 and no longer limits.
                lodFog = Math.min(lodFog, ramp);
            }
        }
        // A cut at or beyond the render distance is no cut.
        if (cut >= full - 0.001) {
            cut = Double.NaN;
        }
        // LOD fog is recorded only with no cut and a factor below 1; otherwise NaN is pushed, so
        // the stacks stay the same length.
        boolean lodFogged = Double.isNaN(cut) && lodFog < 1;
        lodFogs.add(lodFogged ? lodFog : Double.NaN);
        lodReaches.add(lodFogged ? lodReach : Double.NaN);
        return cut;
    }
    
    /** 1 near the portal, falling to 0 with distance; the ramp widens and moves
     * out with camera speed. */
    private static double rampProgress(double distance) {
        updateCameraSpeed();
        // Still camera: end 1 and length 24, so progress is 1 within 1 block and 0 past 25; at 20
        // blocks/s end is 5 and length 60, reaching 0 at 65 blocks.
        double end = Math.max(1.0, cameraSpeed * SPEED_SMOOTHING_SECONDS);
        double length = Math.max(RAMP_MIN_BLOCKS, cameraSpeed * RAMP_SECONDS);
        return Mth.clamp((end + length - distance) / length, 0, 1);
    }
    
    public static double smoothstep(double t) {
        // Cubic ease for t in 0..1: 0, 0.5 and 1 map to themselves, with flat slopes at both ends.
        return t * t * (3 - 2 * t);
    }
    
    /** Distance from the rendering camera, mapped back through the portal, to
     * the nearest point in the portal. */
    private static double distanceToPortal(Portal portal) {
        // The camera point is inverse-transformed so the distance is measured on the portal's own
        // side.
        return portal.getDistanceToNearestPointInPortal(
            portal.inverseTransformPoint(PortalRendering.getRenderingCameraPos())
        );
    }
    
    /** Smoothed camera speed in blocks per second, updated once per frame.
     * Moves of 32 blocks or more are ignored as teleports, and gaps longer
     * than the smoothing time reset the speed. */
    private static void updateCameraSpeed() {
        // Several passes per frame call this; only the first in a frame updates.
        if (lastCameraFrame == RenderStates.frameIndex) {
            return;
        }
        lastCameraFrame = RenderStates.frameIndex;
        Vec3 pos = RenderStates.originalCamera.getPosition();
        long now = System.nanoTime();
        double seconds = (now - lastCameraNanos) / 1e9;
        // The first call only records a position; seconds > 0 avoids dividing by zero.
        if (lastCameraPos != null && seconds > 0) {
            double moved = pos.distanceTo(lastCameraPos);
            if (seconds > SPEED_SMOOTHING_SECONDS) {
                cameraSpeed = 0;
            } else if (moved < 32) {
                // Exponential smoothing: at 60 fps the weight is about 0.067, so the speed moves
                // about 7% toward each new sample.
                double weight = Math.min(1.0, seconds / SPEED_SMOOTHING_SECONDS);
                cameraSpeed += (moved / seconds - cameraSpeed) * weight;
            }
        }
        lastCameraPos = pos;
        lastCameraNanos = now;
    }
    
    /** Farthest corner of the thin bounding box, transformed through the
     * portal, from the rendering camera (cylindrical distance). */
    private static double farthestPortalPoint(Portal portal) {
        Vec3 cam = PortalRendering.getRenderingCameraPos();
        AABB box = portal.getThinBoundingBox();
        double farthest = 0;
        // Bits 0, 1 and 2 of i pick min or max for x, y and z, covering all 8 corners.
        for (int i = 0; i < 8; i++) {
            Vec3 corner = portal.transformPoint(new Vec3(
                (i & 1) == 0 ? box.minX : box.maxX,
                (i & 2) == 0 ? box.minY : box.maxY,
                (i & 4) == 0 ? box.minZ : box.maxZ
            ));
            double dx = corner.x - cam.x;
            double dz = corner.z - cam.z;
            double distance = Math.max(Math.sqrt(dx * dx + dz * dz), Math.abs(corner.y - cam.y));
            farthest = Math.max(farthest, distance);
        }
        return farthest;
    }
    
    /** The current pass's cut radius, NaN without one. */
    public static double currentCut() {
        return cuts.isEmpty() ? Double.NaN : cuts.getDouble(cuts.size() - 1);
    }
    
    /**
     * The cut when there is one; otherwise a negative value encoding the LOD
     * fog factor and anchor, or NaN without either.
     */
    public static double uniformKey() {
        double cut = currentCut();
        if (!Double.isNaN(cut)) {
            return cut;
        }
        double lodFog = currentLodFog();
        // Example: factor 0.5 with anchor 192 gives -1 - 0.5 - 384 = -385.5; with a factor in 0..1
        // and a non-negative anchor the key is always -1 or below.
        return Double.isNaN(lodFog) ? Double.NaN : -1.0 - lodFog - 2.0 * lodFogAnchor();
    }
    
    /** The current pass's LOD fog factor, NaN without one. */
    public static double currentLodFog() {
        return lodFogs.isEmpty() ? Double.NaN : lodFogs.getDouble(lodFogs.size() - 1);
    }
    
    private static double currentLodReach() {
        return lodReaches.isEmpty() ? Double.NaN : lodReaches.getDouble(lodReaches.size() - 1);
    }
    
    /** The LOD reach, or the render distance in blocks without one. */
    public static double lodFogAnchor() {
        double reach = currentLodReach();
        return Double.isNaN(reach) ? Minecraft.getInstance().options.getEffectiveRenderDistance() * 16.0 : reach;
    }
    
    public static boolean hasCut() {
        return !Double.isNaN(currentCut());
    }
    
    public static float capSearchDistance(float distance) {
        double cut = currentCut();
        // Half a block of slack above the cut; a cut of 40 caps 64 to 40.5.
        return Double.isNaN(cut) ? distance : Math.min(distance, (float) cut + 0.5F);
    }
    
    public static int capRenderDistanceBlocks(int blocks) {
        double cut = currentCut();
        if (Double.isNaN(cut)) {
            return blocks;
        }
        // With patched pack fog the result is cut/0.75 (60 gives 80) and is not capped by blocks;
        // otherwise it is the smaller of blocks and the rounded-up cut.
        return packFogPatched ? (int) Math.ceil(cut / PATCHED_FAR_PER_CUT) : Math.min(blocks, (int) Math.ceil(cut));
    }
    
    /** Width of the pack fog band, grown with the portal view distance. */
    public static double packFogBand() {
        // 4 chunks give 32 blocks; 1 chunk gives the 16 minimum.
        return Math.max(16.0, IPConfig.getConfig().portalViewDistance * 8.0);
    }
    
    public static double packFogStart(double packFogDistance) {
        double cut = currentCut();
        if (!Double.isNaN(cut)) {
            // Under a cut the pack fog runs from cut minus band to the cut: cut 100 and band 32
            // give 68 to 100.
            return Math.max(0.0, cut - packFogBand());
        }
        double lodFog = currentLodFog();
        if (Double.isNaN(lodFog)) {
            // Without cut or LOD fog both uniforms are 0.
            return 0.0;
        }
        double anchor = lodFogAnchor();
        // With LOD fog the start slides from anchor minus band (160 for anchor 192, band 32, at
        // factor 0) down to 0 at factor 1, while packFogEnd moves from the anchor out to 1.25 ×
        // packFogDistance.
        return Math.max(0.0, anchor - packFogBand()) * (1.0 - smoothstep(lodFog));
    }
    
    public static double packFogEnd(double packFogDistance) {
        double cut = currentCut();
        if (!Double.isNaN(cut)) {
            return cut;
        }
        double lodFog = currentLodFog();
        if (Double.isNaN(lodFog)) {
            return 0.0;
        }
        double anchor = lodFogAnchor();
        return anchor + (1.25 * packFogDistance - anchor) * smoothstep(lodFog);
    }
    
    public static int capDhRenderDistanceBlocks(int blocks) {
        double cut = currentCut();
        if (!Double.isNaN(cut)) {
            // A cut of 100 caps the DH distance at 80 blocks.
            return Math.min(blocks, (int) Math.ceil(cut * DH_FOG_PER_CUT));
        }
        double lodFog = currentLodFog();
        if (Double.isNaN(lodFog)) {
            return blocks;
        }
        // Example: anchor 192 gives from = 153.6; with 512 blocks, factor 0 yields 154, factor 1
        // yields 512, and factor 0.5 (smoothstep 0.5) yields 153.6 × √(512/153.6) ≈ 281.
        double from = lodFogAnchor() * DH_FOG_PER_CUT;
        if (blocks <= from) {
            return blocks;
        }
        // Grows from the anchor toward the full distance as the LOD fog releases.
        return (int) Math.ceil(from * Math.pow(blocks / from, smoothstep(lodFog)));
    }
    
    public static void onSetupFog(FogRenderer.FogMode mode) {
        // Read by fogReach; only FOG_TERRAIN is clamped.
        fogMode = mode;
    }
    
    public static void onSetupNoFog() {
        fogMode = null;
    }
    
    /** Where terrain fog should end: the cut, or the LOD reach without a cut.
     * NaN for non-terrain fog. */
    private static double fogReach() {
        if (fogMode != FogRenderer.FogMode.FOG_TERRAIN) {
            return Double.NaN;
        }
        double cut = currentCut();
        // Without a cut this is the LOD reach, which is NaN unless one was recorded; then the fog
        // is left unchanged.
        return Double.isNaN(cut) ? currentLodReach() : cut;
    }
    
    /** How far the fog is released back toward vanilla: 0 under a cut, else
     * the smoothed LOD fog factor. */
    private static float fogRelease() {
        return hasCut() ? 0f : (float) smoothstep(currentLodFog());
    }
    
    /** Width of the fog fade before the reach, grown with the portal view distance. */
    public static double fadeBand() {
        // 4 chunks give 16 blocks; 1 chunk gives the 8 minimum.
        return Math.max(8.0, IPConfig.getConfig().portalViewDistance * 4.0);
    }
    
    public static float clampFogStart(float start) {
        double reach = fogReach();
        if (Double.isNaN(reach)) {
            return start;
        }
        float ours = (float) Math.max(0.0, reach - fadeBand());
        // Example: reach 100, fade band 16, vanilla start 150: under a cut (release 0) the start
        // is 84; with release 0.5 it is 84 + 66×0.5 = 117. The min never moves fog past vanilla.
        return Math.min(start, ours + (start - ours) * fogRelease());
    }
    
    public static float clampFogEnd(float end) {
        double reach = fogReach();
        if (Double.isNaN(reach)) {
            return end;
        }
        float ours = (float) reach;
        // With vanilla end 192 and reach 100, a cut ends fog at 100; release 1 restores 192.
        return Math.min(end, ours + (end - ours) * fogRelease());
    }
    
}
