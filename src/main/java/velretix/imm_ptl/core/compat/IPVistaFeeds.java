/*
 * Keeps a stack of the feeds Vista is drawing and, around each level draw, swaps in the feed's
 * camera, projection and world render info, so portal rendering follows the feed's view. beginFeed
 * and endFeed must pair around a feed, and drawFeedLevel runs between them, using the top feed ID
 * as the render description. Each drawFeedLevel pushes whether portal views are dropped for that
 * draw, which dropsPortalViews reads, and it restores all swapped state in a finally block.
 */
package velretix.imm_ptl.core.compat;

import com.mojang.blaze3d.pipeline.RenderTarget;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.UUID;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.joml.Matrix4f;

import velretix.imm_ptl.core.IPCGlobal;
import velretix.imm_ptl.core.compat.iris_compatibility.IrisInterface;
import velretix.imm_ptl.core.render.context_management.PortalRendering;
import velretix.imm_ptl.core.render.context_management.RenderStates;
import velretix.imm_ptl.core.render.context_management.WorldRenderInfo;
import velretix.imm_ptl.core.render.renderer.RendererUsingStencil;

/**
 * Sets up the portal render state while Vista draws the level for a feed.
 */
@OnlyIn(Dist.CLIENT)
public final class IPVistaFeeds {

    private IPVistaFeeds() {
    }

    // Feeds being drawn, the innermost on top.
    private static final Deque<UUID> FEEDS = new ArrayDeque<>();

    // Whether portal views are dropped, for each feed level being drawn.
    private static final Deque<Boolean> DROPS = new ArrayDeque<>();

    /**
     * Whether a feed is being drawn
     */
    public static boolean isDrawingFeed() {
        return !FEEDS.isEmpty();
    }

    /**
     * Whether portal views are skipped in the feed level being drawn right now.
     */
    public static boolean dropsPortalViews() {
        // False when no feed level is being drawn.
        return !DROPS.isEmpty() && DROPS.peek();
    }

    private static boolean drawsPortalViews() {
        // Portal views are drawn only with the stencil renderer and no Iris shader pack active.
        return IPCGlobal.renderer instanceof RendererUsingStencil && !IrisInterface.invoker.isShaders();
    }

    public static void beginFeed(UUID feedId, RenderTarget canvas) {
        FEEDS.push(feedId);
        // Portal views need a stencil buffer on the canvas
        if (drawsPortalViews() && !IPPortingLibCompat.getIsStencilEnabled(canvas)) {
            IPPortingLibCompat.setIsStencilEnabled(canvas, true);
        }
    }

    public static void endFeed() {
        // ArrayDeque.pop throws NoSuchElementException on an empty deque, so every endFeed needs a
        // matching beginFeed before it.
        FEEDS.pop();
    }

    public static void drawFeedLevel(Camera camera, Matrix4f view, Matrix4f projection, Runnable draw) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel world = mc.level;
        UUID feedId = FEEDS.peek();
        // Outside a level, or outside beginFeed and endFeed, the draw runs with no state changed.
        if (world == null || feedId == null) {
            draw.run();
            return;
        }
        // Portal views need the stencil renderer and a stenciled main target,
        // and are not drawn while portals are already being rendered.
        boolean drop = !drawsPortalViews() || PortalRendering.isRendering()
            || !IPPortingLibCompat.getIsStencilEnabled(mc.getMainRenderTarget());
        // Saved before being overwritten, so the finally block restores the outer camera and
        // projection, including when feeds nest.
        Camera oldCamera = RenderStates.originalCamera;
        Matrix4f oldProjection = RenderStates.basicProjectionMatrix;
        // The feed's view matrix is copied and overrides the camera transform; the hand and view
        // bobbing are turned off.
        WorldRenderInfo info = new WorldRenderInfo.Builder()
            .setWorld(world)
            .setCameraPos(camera.getPosition())
            .setCameraTransformation(new Matrix4f(view))
            .setOverwriteCameraTransformation(true)
            .setDescription(feedId)
            .setRenderDistance(mc.options.getEffectiveRenderDistance())
            .setDoRenderHand(false)
            .setEnableViewBobbing(false)
            .build();
        // Draw from the feed's camera and projection.
        RenderStates.originalCamera = camera;
        RenderStates.basicProjectionMatrix = new Matrix4f(projection);
        WorldRenderInfo.pushRenderInfo(info);
        // Pushed after the render info, so the finally block pops both together even if draw
        // throws.
        DROPS.push(drop);
        if (!drop) {
            // Start the feed with a clean stencil.
            RendererUsingStencil.resetStencilForFrame();
        }
        try {
            draw.run();
        } finally {
            DROPS.pop();
            WorldRenderInfo.popRenderInfo();
            RenderStates.originalCamera = oldCamera;
            RenderStates.basicProjectionMatrix = oldProjection;
        }
    }
}
