/*
 * Hands out one of three shared pipeline maps to each portal view of a dimension, so a pass
 * rendering that dimension inside a portal looks up its Iris pipelines in that map. viewOfPass
 * keeps a per-dimension pool of portal UUID, layer and last-frame entries and returns a stable
 * slot for the current pass. pipelinesOfPass turns that slot into one of the PIPELINES maps.
 * onDestroyed empties the maps and the pools together, so slots and maps stay in step.
 */
package velretix.imm_ptl.core.compat.iris_integration;

import com.mojang.logging.LogUtils;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.irisshaders.iris.Iris;
import net.irisshaders.iris.pipeline.IrisRenderingPipeline;
import net.irisshaders.iris.pipeline.WorldRenderingPipeline;
import net.irisshaders.iris.shaderpack.materialmap.NamespacedId;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.neoforged.fml.ModList;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

import velretix.imm_ptl.core.compat.mixin_render_tweaks.IEIrisRenderingPipeline_BlockIds;
import velretix.imm_ptl.core.portal.Portal;
import velretix.imm_ptl.core.render.context_management.PortalRendering;
import velretix.imm_ptl.core.render.context_management.RenderStates;

/**
 * Keeps private Iris pipelines for each dimension and portal view, so nested views get their own Iris buffers. Disabled while Voxy binds its Iris pipelines.
 */
public final class IPIrisPortalViewPipelines {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Read once at class load; while false, VoxyHook is never loaded.
     */
    private static final boolean VOXY = ModList.get().isLoaded("voxy");

    /**
     * Pool size.
     */
    private static final int MAX_VIEWS = 3;
    /**
     * Frames a pool entry is kept without being rendered before it's reassigned.
     */
    private static final int FORGET_FRAMES = 1;

    /**
     * Three maps, one per slot of MAX_VIEWS; the list is fixed, but each map is mutable and is
     * emptied in onDestroyed.
     */
    public static final List<Map<NamespacedId, WorldRenderingPipeline>> PIPELINES = List.of(
        new HashMap<>(), new HashMap<>(), new HashMap<>()
    );

    private static final class View {
        final UUID portal;
        final int layer;
        /**
         * Frame this view was last rendered, compared with RenderStates.frameIndex to decide when
         * its slot may be reused.
         */
        int lastFrame;

        View(UUID portal, int layer, int lastFrame) {
            this.portal = portal;
            this.layer = layer;
            this.lastFrame = lastFrame;
        }
    }

    /**
     * Per-dimension pool of the views each index currently serves.
     */
    private static final Map<NamespacedId, View[]> VIEWS = new HashMap<>();

    private IPIrisPortalViewPipelines() {
    }

    /**
     * The pipeline map for a pass rendering {@code dimension} in a portal view, or null when not in a portal pass, no pack is loaded, there is no level, Voxy binds the pipelines, or the view gets no map.
     */
    @Nullable
    public static Map<NamespacedId, WorldRenderingPipeline> pipelinesOfPass(NamespacedId dimension) {
        if (!PortalRendering.isRendering() || Iris.getCurrentPack().isEmpty()) {
            return null;
        }

        ClientLevel level = Minecraft.getInstance().level;
        if (level == null || (VOXY && VoxyHook.bindsVoxy(level))) {
            return null;
        }
        int view = viewOfPass(dimension);
        // Views of other dimensions than the player's shift down by one; their first view gets no map.
        int index = level.dimension() == RenderStates.originalPlayerDimension ? view : view - 1;
        // Example: with the player in one dimension and a pass rendering another, view 0 maps to
        // -1 and gets null, while view 1 gets map 0; a pass rendering the player's own dimension
        // gets map 0 for view 0.
        return index < 0 ? null : PIPELINES.get(index);
    }

    /**
     * Loads the Voxy handler lazily so Iris-only installs never load Voxy classes.
     */
    private static final class VoxyHook {
        @Nullable
        private static final MethodHandle BINDS_VOXY = find();

        @Nullable
        private static MethodHandle find() {
            try {
                Class<?> pipelines = Class.forName("velretix.imm_ptl.core.compat.voxy_integration.IPVoxyIrisPipelines");
                return MethodHandles.lookup().findStatic(
                    pipelines, "bindsVoxy", MethodType.methodType(boolean.class, ClientLevel.class)
                );
            }
            catch (ReflectiveOperationException e) {
                // Voxy present but this jar wasn't built with its compat: keep skipping its pipelines.
                LOGGER.warn("[IPIris] Voxy is installed but this jar was built without its compat: {}", e.toString());
                return null;
            }
        }

        static boolean bindsVoxy(ClientLevel level) {
            if (BINDS_VOXY == null) {
                return false;
            }
            try {
                // invokeExact needs the cast to boolean to match the looked-up method type
                // exactly, or it throws WrongMethodTypeException.
                return (boolean) BINDS_VOXY.invokeExact(level);
            }
            catch (RuntimeException | Error e) {
                // Unchecked throwables propagate as they are; only checked ones, allowed by
                // invokeExact's Throwable signature, are wrapped.
                throw e;
            }
            catch (Throwable e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Whether Voxy binds Iris pipelines for this level.
     */
    static boolean voxyBinds(ClientLevel level) {
        return VOXY && VoxyHook.bindsVoxy(level);
    }

    /**
     * The pass's stable pool index: a view already bound to an index (same portal and layer) keeps it. A new view takes the first empty or idle index; when none is left it shares the deepest held index if it is at least as deep, otherwise it takes that index over.
     */
    private static int viewOfPass(NamespacedId dimension) {
        Portal portal = PortalRendering.getRenderingPortal();
        int layer = PortalRendering.getPortalLayer();
        int frame = RenderStates.frameIndex;
        // Each dimension gets its own pool of MAX_VIEWS slots, created empty on first use.
        View[] views = VIEWS.computeIfAbsent(dimension, d -> new View[MAX_VIEWS]);
        int free = -1;
        // deepest moves only to a filled slot with a greater layer. When no free slot is found,
        // every slot is filled, so views[deepest] is never null below.
        int deepest = 0;
        for (int i = 0; i < views.length; i++) {
            View view = views[i];
            // A matching portal and layer wins right away and refreshes lastFrame, so a view
            // rendered every frame keeps its slot.
            if (view != null && view.layer == layer && view.portal.equals(portal.getUUID())) {
                view.lastFrame = frame;
                return i;
            }
            // With FORGET_FRAMES at 1, a view last seen at frame 10 becomes reusable at frame 12,
            // not at frame 11.
            if (free < 0 && (view == null || frame - view.lastFrame > FORGET_FRAMES)) {
                free = i;
            }
            if (view != null && views[deepest] != null && view.layer > views[deepest].layer) {
                deepest = i;
            }
        }
        if (free < 0) {
            // Example: slots hold layers 1, 2 and 2, all seen this frame, so deepest is 1. A new
            // layer-3 view shares slot 1 without replacing its entry, while a new layer-1 view
            // replaces slot 1.
            if (layer >= views[deepest].layer) {
                return deepest;
            }
            free = deepest;
        }
        views[free] = new View(portal.getUUID(), layer, frame);
        return free;
    }

    public static void onCreated(NamespacedId dimension, WorldRenderingPipeline pipeline) {
        // Logs every pipeline made for a view. Only IrisRenderingPipeline instances get the
        // block-id flag below; other pipeline kinds are just logged.
        LOGGER.info("[IPIris] Made another Iris pipeline for portal views of {}", dimension);
        // Mark the pipeline's block ids as already initialized.
        if (pipeline instanceof IrisRenderingPipeline) {
            ((IEIrisRenderingPipeline_BlockIds) pipeline).ip_setInitializedBlockIds(true);
        }
    }

    /**
     * Clears all pipeline maps and view pools.
     */
    public static void onDestroyed() {
        // The three maps are emptied but kept. The pools are cleared with them, so every view
        // claims a fresh slot on its next pass.
        PIPELINES.forEach(Map::clear);
        VIEWS.clear();
    }
}
