/*
 * Plain stand-in for the portal renderer: it draws nothing, but runs the per-frame sequence of the
 * portal view hooks. At frame start it counts the frame and runs the frame guard and the frustum
 * capture. After a level's own terrain it takes each portal in view (nearest first) and, unless
 * the guard drops it or it lies past the view distance cut or the draw distance, pushes a pass with
 * its layer, portal, camera and clip plane, draws the world behind it through the level renderer
 * (which nests the next layer the same way), then pops the pass. A view is also dropped when its
 * portal's occlusion query says it is hidden: last frame's query decides without waiting (a portal
 * kept drawn stays), and the frozen frustum records this frame's on its capture frame. The plain
 * query passes samples when the portal's box lies in the culling frustum. A portal that fades with
 * the draw distance has the frame's colour copied before its view and blended back over it after.
 * With the Iris renderer, a portal's query tests against its layer's opaque depth, a view's depth is
 * corrected into the deferred target (translucents, then laser beams) once its world is drawn, and
 * the layer's snapshots are then forgotten; the frame's depth before the hand is taken after the
 * outermost portals, and every layer's snapshots are forgotten at frame start.
 */
package velretix.imm_ptl.core.render.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.slf4j.Logger;

import velretix.imm_ptl.core.ClientWorldLoader;
import velretix.imm_ptl.core.IPCGlobal;
import velretix.imm_ptl.core.compat.IPBadOptimizationsCompat;
import velretix.imm_ptl.core.compat.IPEntityCullingCompat;
import velretix.imm_ptl.core.compat.iris_compatibility.IPIrisTranslucentDepth;
import velretix.imm_ptl.core.compat.iris_compatibility.IrisInterface;
import velretix.imm_ptl.core.compat.iris_compatibility.IrisPortalRenderer;
import velretix.imm_ptl.core.compat.sable_integration.IPLaserIrisPortals;
import velretix.imm_ptl.core.miscellaneous.ClientPerformanceMonitor;
import velretix.imm_ptl.core.platform_specific.IPConfig;
import velretix.imm_ptl.core.portal.Portal;
import velretix.imm_ptl.core.portal.global_portals.GlobalPortalStorage;
import velretix.imm_ptl.core.render.FrontClipping;
import velretix.imm_ptl.core.render.GlQueryObject;
import velretix.imm_ptl.core.render.IPFrustumCapture;
import velretix.imm_ptl.core.render.IPPortalDrawDistance;
import velretix.imm_ptl.core.render.IPPortalViewDistance;
import velretix.imm_ptl.core.render.IPPortalVisibility;
import velretix.imm_ptl.core.render.IPViewGuard;
import velretix.imm_ptl.core.render.SecondaryFrameBuffer;
import velretix.imm_ptl.core.render.context_management.PortalRendering;
import velretix.imm_ptl.core.render.context_management.RenderStates;
import velretix.imm_ptl.core.render.context_management.WorldRenderInfo;

public abstract class PortalRenderer {
    private static final Logger LOGGER = LogUtils.getLogger();

    private static int viewsThisFrame = 0;
    private static int viewsLastFrame = 0;
    private static String lastLog = "";

    /** A portal's occlusion query in a frame and the decision taken with it. */
    private record Occlusion(GlQueryObject query, boolean visible) {
    }

    /** Queries by the portal's path (the layers' portal ids, then its own), last frame's and this one's. */
    private static Map<List<UUID>, Occlusion> lastOcclusion = new HashMap<>();
    private static Map<List<UUID>, Occlusion> occlusion = new HashMap<>();
    /** The Iris renderer's deferred target, whose depth a drawn view's is corrected into. */
    private static final SecondaryFrameBuffer deferred = new SecondaryFrameBuffer();

    /** How far portals are drawn from, in blocks: the render distance. */
    public static double getRenderRange() {
        return Minecraft.getInstance().options.getEffectiveRenderDistance() * 16.0;
    }

    /** Portal views drawn in the last finished frame. */
    public static int getViewsLastFrame() {
        return viewsLastFrame;
    }

    /** Called before each frame is rendered. */
    public static void onFrameStart(LevelRenderer renderer, float partialTick) {
        RenderStates.frameIndex++;
        RenderStates.updatePreRenderInfo(partialTick);
        // While a shader pack is in use, portal views go through the Iris renderer.
        if (IrisInterface.invoker.isShaders()) {
            IPCGlobal.renderer = IrisPortalRenderer.instance;
        } else if (IPCGlobal.renderer == IrisPortalRenderer.instance) {
            IPCGlobal.renderer = IPCGlobal.rendererUsingStencil;
        }
        ClientPerformanceMonitor.onFrame(System.nanoTime());
        String log = viewsThisFrame + " portal view(s) drawn";
        if (!log.equals(lastLog)) {
            LOGGER.info("[PortalRenderer] {}", log);
            lastLog = log;
        }
        viewsLastFrame = viewsThisFrame;
        viewsThisFrame = 0;
        lastOcclusion = occlusion;
        occlusion = new HashMap<>();
        IPViewGuard.onFrameStart(viewsLastFrame);
        IPIrisTranslucentDepth.clearAll();
        IPLaserIrisPortals.clearAll();
        IPFrustumCapture.onFrameStart(renderer);
    }

    /** Draws the views of the portals in the level being drawn, after its own terrain. */
    public void renderPortals(LevelRenderer renderer, DeltaTracker deltaTracker, Matrix4f modelView, Matrix4f projection) {
        ClientLevel world = renderer.getLevel();
        if (world == null || PortalRendering.getPortalLayer() >= IPConfig.getConfig().maxPortalLayer) {
            return;
        }
        Vec3 camera = PortalRendering.getRenderingCameraPos();
        // The outermost level brackets all of the frame's portal passes.
        boolean outermost = !PortalRendering.isRendering();
        if (outermost) {
            IPEntityCullingCompat.onPortalPassesBegin();
        }
        try {
            for (Portal portal : portalsInView(world, camera)) {
                IPViewGuard.push(portal, modelView);
                try {
                    float visibility = IPPortalDrawDistance.visibility(portal);
                    if (IPViewGuard.dropsCurrent() || IPFrustumCapture.isHeldHidden(portal)
                        || IPPortalViewDistance.isPastCut(portal, camera) || visibility <= 0
                        || !passesOcclusion(portal, camera, modelView, projection)) {
                        continue;
                    }
                    RenderTarget main = Minecraft.getInstance().getMainRenderTarget();
                    boolean fading = IPPortalDrawDistance.beginFade(visibility, main);
                    renderView(portal, deltaTracker, modelView, projection);
                    if (fading) {
                        IPPortalDrawDistance.endFade(visibility, PortalRendering.getPortalLayer() + 1, main);
                    }
                } finally {
                    IPViewGuard.pop();
                }
            }
        } finally {
            if (outermost) {
                IPEntityCullingCompat.onPortalPassesEnd();
                IPIrisTranslucentDepth.beforeTranslucentHand();
            }
        }
    }

    /** Queries the portal's occlusion this frame and decides whether its view is drawn. */
    private static boolean passesOcclusion(Portal portal, Vec3 camera, Matrix4f modelView, Matrix4f projection) {
        List<UUID> path = new ArrayList<>();
        PortalRendering.getPortalLayersView().forEach(layer -> path.add(layer.getUUID()));
        path.add(portal.getUUID());
        Occlusion last = lastOcclusion.get(path);
        Frustum frustum = IPFrustumCapture.isCulling() ? IPFrustumCapture.cullingFrustum() : new Frustum(modelView, projection);
        if (!IPFrustumCapture.isCulling()) {
            frustum.prepare(camera.x, camera.y, camera.z);
        }
        GlQueryObject query = new GlQueryObject();
        boolean depthBound = IPIrisTranslucentDepth.bindOcclusionTestTarget(PortalRendering.getPortalLayer());
        query.setResult(frustum.isVisible(portal.getThinBoundingBox()));
        if (depthBound) {
            Minecraft.getInstance().getMainRenderTarget().bindWrite(false);
        }
        boolean visible = IPPortalVisibility.isKeptDrawn(portal.getUUID()) || IPFrustumCapture.occlusionDecision(portal,
            IPPortalVisibility.decideWithoutWaiting(last == null ? null : last.query(), last == null ? null : last.visible()),
            () -> query.tryFetchQueryResult() == 1);
        occlusion.put(path, new Occlusion(query, visible));
        return visible;
    }

    /** Portals in the world (global ones too) within the render range whose front faces the camera, nearest first. */
    private static List<Portal> portalsInView(ClientLevel world, Vec3 camera) {
        List<Portal> portals = new ArrayList<>();
        List<Entity> candidates = new ArrayList<>(GlobalPortalStorage.getGlobalPortals(world));
        world.getAllEntities().forEach(candidates::add);
        for (Entity entity : candidates) {
            if (entity instanceof Portal portal && !portal.isRemoved()
                && portal.getNormal().dot(camera.subtract(portal.getOriginPos())) > 0
                && portal.getDistanceToNearestPointInPortal(camera) < getRenderRange()) {
                portals.add(portal);
            }
        }
        portals.sort(Comparator.comparingDouble(p -> p.getDistanceToNearestPointInPortal(camera)));
        return portals;
    }

    private void renderView(Portal portal, DeltaTracker deltaTracker, Matrix4f modelView, Matrix4f projection) {
        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel destination = ClientWorldLoader.getWorld(portal.getDestDim());
        // The world the client is in is drawn by the client's own level renderer.
        LevelRenderer renderer = destination != null && destination == minecraft.level
            ? minecraft.levelRenderer : ClientWorldLoader.getWorldRenderer(portal.getDestDim());
        if (destination == null || renderer == null) {
            return;
        }
        Camera camera = minecraft.gameRenderer.getMainCamera();
        Vec3 oldCameraPos = camera.getPosition();
        viewsThisFrame++;
        PortalRendering.pushPortalLayer(portal);
        IPPortalViewDistance.beginPass(portal);
        Matrix4f passModelView = new Matrix4f(modelView);
        Matrix4f extra = portal.getAdditionalCameraTransformation();
        if (extra != null) {
            passModelView.mul(extra);
        }
        WorldRenderInfo.pushRenderInfo(new WorldRenderInfo.Builder()
            .setWorld(destination)
            .setCameraPos(PortalRendering.getRenderingCameraPos())
            .setCameraTransformation(passModelView)
            .setDescription(portal.getUUID())
            .setRenderDistance(minecraft.options.getEffectiveRenderDistance())
            .setDoRenderHand(false)
            .build());
        IPFrustumCapture.beginPass(renderer);
        double[] outerClip = FrontClipping.getActiveClipPlaneEquationBeforeModelView();
        Object skyColours = IPBadOptimizationsCompat.beforePortalPass(destination);
        try {
            WorldRenderInfo.adjustCameraPos(camera);
            FrontClipping.setupInnerClipping(PortalRendering.getActiveClippingPlane(), passModelView, 0);
            // The entities of the world seen through the portal are drawn in its view.
            destination.getAllEntities().forEach(IPEntityCullingCompat::onEntityInPortalView);
            ClientWorldLoader.withSwitchedWorld(destination, () -> renderer.renderLevel(
                deltaTracker, false, camera, minecraft.gameRenderer, minecraft.gameRenderer.lightTexture(),
                passModelView, projection
            ));
            if (this == IrisPortalRenderer.instance) {
                int layer = PortalRendering.getPortalLayer();
                RenderTarget main = minecraft.getMainRenderTarget();
                deferred.prepare(main.width, main.height);
                IPIrisTranslucentDepth.correctPortalDepth(layer, main, deferred.fb);
                if (IPLaserIrisPortals.hasBeams(layer)) {
                    IPLaserIrisPortals.correctPortalDepth(layer, IPIrisTranslucentDepth.nearestOpaqueDepth(layer, main), deferred.fb);
                }
                IPIrisTranslucentDepth.clear(layer);
                IPLaserIrisPortals.clear(layer);
            }
        } finally {
            IPBadOptimizationsCompat.afterPortalPass(destination, skyColours);
            camera.setPosition(oldCameraPos);
            FrontClipping.swapClipEquationBeforeModelView(outerClip);
            IPFrustumCapture.endPass(renderer);
            WorldRenderInfo.popRenderInfo();
            IPPortalViewDistance.endPass();
            PortalRendering.popPortalLayer();
        }
    }
}
