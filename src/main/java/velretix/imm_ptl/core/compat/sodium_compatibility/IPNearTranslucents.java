/*
 * Keeps one Sodium pass per portal layer in a static array that grows on demand; a slot is
 * overwritten whenever its layer draws translucent terrain. A layer can only be redrawn from
 * inside a portal once its own pass is stored, and passes persist until overwritten or cleared. A
 * redraw temporarily puts filtered near-region lists into the outer pass's section manager, swaps
 * the terrain clip plane, enables scissoring and raises the drawing flag. It then restores all of
 * that in a finally block. While the flag is raised the hook ignores further calls, so the nested
 * draw neither stores a pass nor recurses.
 */
package velretix.imm_ptl.core.compat.sodium_compatibility;

import com.mojang.blaze3d.systems.RenderSystem;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.Arrays;
import java.util.List;

import net.caffeinemc.mods.sodium.client.render.SodiumWorldRenderer;
import net.caffeinemc.mods.sodium.client.render.chunk.ChunkRenderMatrices;
import net.caffeinemc.mods.sodium.client.render.chunk.RenderSectionManager;
import net.caffeinemc.mods.sodium.client.render.chunk.lists.ChunkRenderList;
import net.caffeinemc.mods.sodium.client.render.chunk.lists.SortedRenderLists;
import net.caffeinemc.mods.sodium.client.render.chunk.region.RenderRegion;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;

import velretix.imm_ptl.core.IPCGlobal;
import velretix.imm_ptl.core.compat.iris_compatibility.IrisInterface;
import velretix.imm_ptl.core.compat.iris_compatibility.IrisPortalRenderer;
import velretix.imm_ptl.core.compat.mixin.sodium.IESodiumSortedRenderLists;
import velretix.imm_ptl.core.compat.mixin.sodium.IESodiumWorldRenderer;
import velretix.imm_ptl.core.portal.Portal;
import velretix.imm_ptl.core.render.FrontClipping;
import velretix.imm_ptl.core.render.IPOuterTerrainDraw;
import velretix.imm_ptl.core.render.IPPortalChain;
import velretix.imm_ptl.core.render.IPScreenRect;
import velretix.imm_ptl.core.render.context_management.PortalRendering;
import velretix.q_misc_util.my_util.Plane;

/**
 * Re-draws the translucent terrain of outer portal layers near the portal, seen
 * through the portal currently being rendered, when rendering with the Iris portal
 * renderer.
 * <p>
 * {@link #afterDrawChunkLayer} stores each portal layer's Sodium pass when it draws
 * its translucent layer; inside a portal, the stored outer layers' sections close to
 * the portal are drawn again, mapped through the portal chain and clipped to the
 * portal's screen rectangle.
 */
public final class IPNearTranslucents {
    /**
     * One layer's snapshot: the renderer and render lists it used, its dimension, and the camera
     * position that anchors the later redraw.
     */
    private record Pass(
        SodiumWorldRenderer renderer, SortedRenderLists lists,
        ResourceKey<Level> dimension, double x, double y, double z
    ) {
    }
    
    /** The sodium pass and the sections it drew, per portal layer (index = layer). */
    private static Pass[] passes = new Pass[0];
    /**
     * True only during drawLayer's nested draw; afterDrawChunkLayer returns at once while it is
     * set.
     */
    private static boolean drawing;
    
    /**
     * Extent of a Sodium render region in blocks, per axis.
     */
    private static final int REGION_X = 128;
    private static final int REGION_Y = 64;
    
    private static final int REGION_Z = 128;
    
    private IPNearTranslucents() {
    }
    
    /**
     * Called after Sodium draws a chunk layer: for the translucent layer, stores the
     * pass for the current portal layer and, inside a portal, draws the outer layers
     * near it.
     */
    public static void afterDrawChunkLayer(
        SodiumWorldRenderer renderer, RenderType type, ChunkRenderMatrices matrices,
        double x, double y, double z
    ) {
        // Only the main translucent pass of the Iris portal renderer is stored; other layers,
        // other renderers and shadow-map passes are skipped.
        if (drawing || type != RenderType.translucent()
            || IPCGlobal.renderer != IrisPortalRenderer.instance
            || IrisInterface.invoker.isRenderingShadowMap()) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null) {
            return;
        }
        // Lower indices are outer layers. At layer 2 the array grows to length 3 if it is shorter,
        // and the passes at 0 and 1 become candidates for redrawing.
        int layer = PortalRendering.getPortalLayer();
        if (passes.length <= layer) {
            passes = Arrays.copyOf(passes, layer + 1);
        }
        RenderSectionManager manager = ((IESodiumWorldRenderer) renderer).ip_getRenderSectionManager();
        // Stored even at layer 0, because deeper layers redraw from these slots.
        passes[layer] = new Pass(renderer, manager.getRenderLists(), minecraft.level.dimension(), x, y, z);
        
        // Layer 0 has no layer outside it, so only nested layers trigger a redraw.
        if (layer >= 1) {
            drawOuterLayers(layer, matrices, new Vec3(x, y, z));
        }
    }
    
    /**
     * Draws every stored layer below {@code over}, innermost first, restricted to the
     * screen rectangle of the portal being rendered.
     */
    private static void drawOuterLayers(int over, ChunkRenderMatrices matrices, Vec3 camera) {
        // The nested draw is clipped with front-clipping plane equations, so nothing is redrawn
        // while clipping is disabled.
        if (!FrontClipping.isClippingEnabled) {
            return;
        }
        
        // The rendering portal's screen rectangle, in the current pass's camera space.
        int[] scissor = IPScreenRect.ofPortalView(
            PortalRendering.getRenderingPortal(), matrices.projection(),
            matrices.modelView(), camera
        );
        // With an empty rectangle, no layer is drawn at all.
        if (IPScreenRect.isEmpty(scissor)) {
            return;
        }
        
        for (int layer = over - 1; layer >= 0; layer--) {
            // Layers beyond the array, or whose slot was never filled or has been cleared, are
            // skipped.
            if (layer >= passes.length || passes[layer] == null) {
                continue;
            }
            drawLayer(layer, passes[layer], matrices, camera, scissor);
        }
    }
    
    /**
     * Draws one outer layer's translucent sections near the portal, mapped through the
     * portal chain and clipped by the chain's near plane (and outer plane, if any).
     */
    private static void drawLayer(
        int layer, Pass outer, ChunkRenderMatrices matrices, Vec3 camera, int @Nullable[] scissor
    ) {
        List<Portal> chain = IPPortalChain.from(layer);
        Portal through = chain.get(0);
        
        if (IPPortalChain.hasMirror(chain)
            || through.getOriginWorld() == null
            || through.getOriginWorld().dimension() != outer.dimension()) {
            // Only chains without mirrors whose first portal starts in the outer
            // pass's dimension are drawn.
            return;
        }
        Plane nearPlane = IPPortalChain.nearPlane(layer);
        Plane outerPlane = IPPortalChain.outerPlane(layer);
        // A missing near plane aborts, and so does NO_PLANE as the outer plane; a null outer plane
        // only means no second clip plane is used.
        if (nearPlane == null || outerPlane == IPPortalChain.NO_PLANE) {
            return;
        }
        
        Matrix4f view = new Matrix4f(matrices.modelView());
        // Both plane equations are converted with the plain current view, before the chain mapping
        // is added to it.
        double[] clip = FrontClipping.eyeSpaceEquation(nearPlane, view);
        double[] outerClip = outerPlane == null ? null : FrontClipping.eyeSpaceEquation(outerPlane, view);
        
        // The chain's linear part, with the mapped axis directions as matrix columns.
        Vec3 c0 = IPPortalChain.mapVector(chain, new Vec3(1, 0, 0));
        Vec3 c1 = IPPortalChain.mapVector(chain, new Vec3(0, 1, 0));
        Vec3 c2 = IPPortalChain.mapVector(chain, new Vec3(0, 0, 1));
        // JOML's sixteen-value constructor is column-major, which is what puts c0, c1 and c2 in
        // the columns.
        Matrix4f linear = new Matrix4f(
            (float) c0.x, (float) c0.y, (float) c0.z, 0,
            (float) c1.x, (float) c1.y, (float) c1.z, 0,
            (float) c2.x, (float) c2.y, (float) c2.z, 0,
            0, 0, 0, 1
        );
        
        // drawChunkLayer below gets the outer pass's camera, so geometry comes relative to it;
        // translating by this mapped, camera-relative offset and then applying linear places it
        // where the chain sends it. With an identity chain and equal cameras the offset is zero
        // and the view is unchanged.
        Vec3 offset = IPPortalChain.mapPoint(chain, new Vec3(outer.x(), outer.y(), outer.z())).subtract(camera);
        Matrix4f modelView = new Matrix4f(view)
            .translate((float) offset.x, (float) offset.y, (float) offset.z).mul(linear);
        
        // Filtering happens before any state is touched, so this early return needs nothing
        // restored.
        SortedRenderLists near = nearRegions(outer, through);
        if (near == null) {
            return;
        }
        
        RenderSectionManager manager = ((IESodiumWorldRenderer) outer.renderer()).ip_getRenderSectionManager();
        // The manager's current lists are kept so the finally block can put them back.
        SortedRenderLists current = manager.getRenderLists();
        // Must be set before drawChunkLayer, so the hook ignores the nested translucent draw.
        drawing = true;
        IPOuterTerrainDraw.setActive(true);
        // The previous equation returned here is swapped back in the finally block.
        double[] previousClip = FrontClipping.swapTerrainClipEquation(clip);
        if (outerClip != null) {
            // Second clip plane for the chain's outer plane.
            FrontClipping.setOuterTerrainClipEquation(outerClip);
            GL11.glEnable(GL11.GL_CLIP_PLANE1);
        }
        try {
            ((IESodiumRenderSectionManager) manager).ip_setRenderLists(near);
            if (scissor != null) {
                RenderSystem.enableScissor(scissor[0], scissor[1], scissor[2], scissor[3]);
            }
            outer.renderer().drawChunkLayer(
                RenderType.translucent(),
                new ChunkRenderMatrices(matrices.projection(), modelView),
                outer.x(), outer.y(), outer.z()
            );
        } finally {
            // Restoring in finally keeps scissor, render lists, clip planes and flags consistent
            // even if the draw throws; the second clip plane is disabled before its equation is
            // cleared.
            if (scissor != null) {
                RenderSystem.disableScissor();
            }
            ((IESodiumRenderSectionManager) manager).ip_setRenderLists(current);
            FrontClipping.swapTerrainClipEquation(previousClip);
            if (outerClip != null) {
                GL11.glDisable(GL11.GL_CLIP_PLANE1);
                FrontClipping.setOuterTerrainClipEquation(null);
            }
            IPOuterTerrainDraw.setActive(false);
            drawing = false;
        }
    }
    
    /**
     * The outer pass's render lists whose regions overlap the box spanning the portal
     * and the outer camera, grown by one block, or {@code null} when none do.
     */
    @Nullable
    private static SortedRenderLists nearRegions(Pass outer, Portal portal) {
        // Example: a portal box from (0,60,0) to (2,63,1) with the outer camera at (10,64,5) spans
        // (0,60,0) to (10,64,5), grown to (-1,59,-1) to (11,65,6).
        AABB span = portal.getBoundingBox().minmax(
            new AABB(outer.x(), outer.y(), outer.z(), outer.x(), outer.y(), outer.z())
        ).inflate(1.0);
        ObjectArrayList<ChunkRenderList> all = ((IESodiumSortedRenderLists) outer.lists()).ip_getLists();
        ObjectArrayList<ChunkRenderList> kept = new ObjectArrayList<>();
        for (ChunkRenderList list : all) {
            RenderRegion region = list.getRegion();
            double regionX = region.getOriginX();
            double regionY = region.getOriginY();
            double regionZ = region.getOriginZ();
            // Each region is the box from its origin to origin plus the region extent, and
            // touching edges count as overlap. A region at x=-128 spans -128 to 0 and is kept when
            // span.minX is -1.
            if (regionX <= span.maxX && regionX + REGION_X >= span.minX
                && regionY <= span.maxY && regionY + REGION_Y >= span.minY
                && regionZ <= span.maxZ && regionZ + REGION_Z >= span.minZ) {
                kept.add(list);
            }
        }
        // Returning null when nothing overlaps lets drawLayer skip the draw and all state changes.
        return kept.isEmpty() ? null : IESodiumSortedRenderLists.ip_create(kept);
    }
    
    /** Forgets all stored passes. */
    public static void clearAll() {
        // The array keeps its length; only its slots are emptied, and later passes refill them by
        // layer index.
        Arrays.fill(passes, null);
    }
}
