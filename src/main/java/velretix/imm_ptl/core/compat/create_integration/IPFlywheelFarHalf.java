/*
 * Re-runs another client level's Flywheel render dispatcher inside the current level's render, so
 * that parts lying across a portal or ship boundary also appear on the far side. afterEntities
 * walks the straddle sessions rendered into this dimension and draws each ship's level, then hands
 * over to the carriage code; both routes meet in the package-visible draw. That method swaps
 * Minecraft's level, builds a transformed context and camera, and hands the portal plane to
 * IPFlywheelPortalClip and the selection to IPFlywheelStraddleClip, restoring all of it
 * afterwards. The drawing flag stops the nested dispatcher from re-entering, STARTED makes a
 * source level's start-of-frame step run once per frame, and any throwable sets failed, which
 * turns the feature off for the rest of the session.
 */
package velretix.imm_ptl.core.compat.create_integration;

import com.mojang.logging.LogUtils;

import dev.engine_room.flywheel.api.backend.BackendManager;
import dev.engine_room.flywheel.api.backend.RenderContext;
import dev.engine_room.flywheel.backend.engine.uniform.Uniforms;
import dev.engine_room.flywheel.impl.visualization.VisualizationManagerImpl;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModList;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.joml.Quaterniondc;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;
import org.slf4j.Logger;

import velretix.imm_ptl.core.ClientWorldLoader;
import velretix.imm_ptl.core.compat.sable_straddle.client.IPStraddleClientSessions;
import velretix.imm_ptl.core.compat.sable_straddle.client.IPStraddleRender;
import velretix.imm_ptl.core.render.FrontClipping;
import velretix.imm_ptl.core.render.context_management.PortalRendering;
import velretix.imm_ptl.core.render.context_management.RenderStates;

/**
 * Draws a source level's Flywheel instances again through the portal being rendered.
 *
 * <p>{@link #afterEntities} re-runs the source level's dispatcher with a render context
 * whose model-view carries the map's rotation and scale and whose camera is unmapped
 * through the map. Sable ships are drawn first, then the far halves of Create carriages
 * through {@link IPCreateCarriageCrossingClient#drawFarHalves}.
 */
public final class IPFlywheelFarHalf {
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Read once when the class loads; ship far halves are only attempted when the sable mod is
     * present.
     */
    private static final boolean SABLE = ModList.get().isLoaded("sable");

    /**
     * The frame index at which each level's dispatcher last started a level render, so a
     * source level is started at most once per frame.
     */
    private static final Map<ClientLevel, Integer> STARTED = new WeakHashMap<>();

    /**
     * True only while a nested dispatcher runs, so the afterEntities hook that fires inside it
     * returns at once instead of recursing.
     */
    private static boolean drawing;

    /** Set by a failure and never cleared. */
    private static boolean failed;
    /**
     * One-shot guards so each info message is logged a single time per session.
     */
    private static boolean logged;
    private static boolean missingLogged;

    /** Set when a far half was drawn; the uniforms are updated again afterwards. */
    private static boolean drawn;

    private IPFlywheelFarHalf() {
    }

    public static boolean isDrawing() {
        return drawing;
    }

    /**
     * True only when sable is loaded, nothing has failed, a Flywheel backend is on and the
     * straddle renderer is projecting.
     */
    public static boolean visualizesFarHalfEntities() {
        return SABLE && !failed && BackendManager.isBackendOn()
            && IPStraddleRender.isProjecting();
    }

    /**
     * Records this frame for the level whose own dispatcher is starting, so draw does not start
     * that dispatcher a second time in the same frame.
     */
    public static void onStartLevelRender(RenderContext context) {
        STARTED.put(context.level(), RenderStates.frameIndex);
        IPCreateCarriageCrossingClient.onFrameStart();
    }

    public static void afterEntities(RenderContext context) {
        if (drawing || failed) {
            return;
        }
        // The color-wheel's translucent and shadow passes get no far halves.
        if (IPFlywheelEmbeddings.COLORWHEEL
            && IPColorwheelEmbeddings.isTranslucentOrShadowContext(context)) {
            return;
        }
        if (SABLE && !IPStraddleClientSessions.isEmpty()) {
            drawShips(context);
        }
        // drawShips may have set failed through draw; in that case carriages are skipped too.
        if (failed) {
            return;
        }
        IPCreateCarriageCrossingClient.drawFarHalves(context);
    }

    private static void drawShips(RenderContext context) {
        List<IPStraddleClientSessions.Session> sessions =
            IPStraddleClientSessions.renderSessionsInto(context.level().dimension());
        for (IPStraddleClientSessions.Session session : sessions) {
            ClientSubLevel ship = IPStraddleRender.shipOf(session);
            if (ship == null || !(ship.getLevel() instanceof ClientLevel shipLevel)) {
                continue;
            }
            // The map's double-precision rotation is narrowed to float for JOML's Matrix4f and
            // Vector3f math.
            Quaterniondc q = session.map().rotation();
            Quaternionf rotation =
                new Quaternionf((float) q.x(), (float) q.y(), (float) q.z(), (float) q.w());
            // The real camera position is carried back through the map into the ship level's
            // coordinates, so the source dispatcher sees the camera where it stands relative to
            // the ship.
            Vec3 cameraPos = session.map().unmapPoint(context.camera().getPosition());
            // False means a failure or re-entry, so the remaining sessions are abandoned for this
            // frame.
            if (!draw(context, shipLevel, rotation, (float) session.map().scale(), cameraPos,
                new IPFlywheelStraddleClip.ShipFarHalf(ship, session))) {
                return;
            }
        }
    }

    /**
     * Draws {@code sourceLevel}'s embeddings through the portal the {@code context} is
     * rendering, with the model-view rotated by {@code rotation} and scaled by
     * {@code scale}. Returns false when nothing may be drawn any more.
     */
    static boolean draw(RenderContext context, ClientLevel sourceLevel, Quaternionf rotation,
                        float scale, Vec3 cameraPos,
                        IPFlywheelStraddleClip.FarHalf selection) {
        if (drawing || failed) {
            return false;
        }
        // The source level stands in as Minecraft's level while it is drawn.
        Minecraft minecraft = Minecraft.getInstance();
        // The current level is kept so the finally block can put it back even when drawing throws.
        ClientLevel rendered = minecraft.level;
        minecraft.level = sourceLevel;
        try {
            VisualizationManagerImpl manager = VisualizationManagerImpl.get(sourceLevel);
            // A level without a visualization manager draws nothing but still returns true, so
            // callers go on with other sources.
            if (manager != null) {
                draw(context, sourceLevel, manager, rotation, scale, cameraPos, selection);
            } else if (!missingLogged) {
                missingLogged = true;
                LOGGER.info("[IPStraddle] no Flywheel visualization for {}: far half of"
                    + " Flywheel parts not drawn", sourceLevel.dimension().location());
            }
            return true;
        } catch (Throwable t) {
            // Any throwable, errors included, turns far-half drawing off permanently;
            // afterEntities and draw return at once from then on.
            failed = true;
            LOGGER.warn("[IPStraddle] cannot draw the far half of Flywheel parts; turned"
                + " off for this session", t);
            return false;
        } finally {
            minecraft.level = rendered;
            // drawn is set before the inner try, so the uniforms of the rendered level are
            // restored even when the dispatcher threw part-way.
            if (drawn) {
                drawn = false;
                // Restores the uniforms of the level being rendered.
                Uniforms.update(context);
                if (IPFlywheelEmbeddings.isColorwheelBackend()) {
                    IPColorwheelFarHalf.end(context);
                }
            }
        }
    }

    private static void draw(RenderContext context, ClientLevel sourceLevel,
                             VisualizationManagerImpl manager, Quaternionf rotation, float scale,
                             Vec3 cameraPos, IPFlywheelStraddleClip.FarHalf selection) {
        // Order is context view, then rotation, then scale, so a source point is scaled first; for
        // example, with scale 2 and a 90 degree turn about Y, the source point (1,0,0) becomes
        // (0,0,-2) before the view applies.
        Matrix4f modelView = new Matrix4f(context.modelView()).rotate(rotation).scale(scale);
        // The view-projection is rebuilt from the new model-view, because the context carries both
        // and they must agree.
        Matrix4f viewProjection = new Matrix4f(context.projection()).mul(modelView);
        // The look direction gets only the inverse rotation; a direction needs no undoing of the
        // scale.
        Vector3f look = rotation.transformInverse(new Vector3f(context.camera().getLookVector()));
        LevelRenderer renderer = ClientWorldLoader.getWorldRenderer(sourceLevel.dimension());
        // Falls back to the current renderer when the source dimension has no loaded world
        // renderer.
        RenderContext sourceContext = new FarHalfContext(renderer != null ? renderer : context.renderer(),
            sourceLevel, context.buffers(), modelView, context.projection(), viewProjection,
            new FarHalfCamera(cameraPos, look),
            context.partialTick());

        // The portal's clip plane, turned into the source level's frame: the normal is
        // rotated back and the distance divided by the scale.
        float[] portalPlane = IPFlywheelPortalClip.noClipping();
        // Outside a portal pass, or without an active plane, the override stays the shared
        // no-clipping plane, which every vertex passes.
        boolean clipPortal = false;
        if (PortalRendering.isRendering()) {
            double[] equation = FrontClipping.getActiveClipPlaneEquationBeforeModelView();
            if (equation != null) {
                Vector3f n = rotation.transformInverse(
                    new Vector3f((float) equation[0], (float) equation[1], (float) equation[2]));
                // Dividing w by the scale converts the offset into source units; for example, a
                // plane 4 blocks from the camera with scale 2 lies 2 source units away.
                portalPlane = new float[]{n.x, n.y, n.z, (float) (equation[3] / scale)};
                clipPortal = true;
            }
        }
        // Queried before enabling, so the finally block only disables the clip distance if this
        // call turned it on.
        boolean clipPortalWasOn = GL11.glIsEnabled(GL30.GL_CLIP_DISTANCE0);
        drawing = true;
        drawn = true;
        // activePlane returns this override, so Flywheel programs in the nested pass clip against
        // the transformed plane rather than the current level's.
        IPFlywheelPortalClip.farHalfOverride = portalPlane;
        try {
            if (clipPortal && !clipPortalWasOn) {
                GL11.glEnable(GL30.GL_CLIP_DISTANCE0);
            }
            // A missing entry or one from an earlier frame means the source dispatcher has not
            // started this frame, so it is started here first.
            Integer started = STARTED.get(sourceLevel);
            if (started == null || started != RenderStates.frameIndex) {
                manager.renderDispatcher().onStartLevelRender(sourceContext);
            }
            if (IPFlywheelEmbeddings.isColorwheelBackend()) {
                IPColorwheelFarHalf.begin(sourceContext);
            }
            // The selection is set just before the nested afterEntities, so
            // IPFlywheelStraddleClip.beginPass run during it sees a far-half pass; endFarHalf in
            // the finally clears it.
            IPFlywheelStraddleClip.beginFarHalf(selection);
            manager.renderDispatcher().afterEntities(sourceContext);
        } finally {
            IPFlywheelStraddleClip.endFarHalf();
            // Cleared in the finally so a throwing dispatcher cannot leave later ordinary passes
            // clipped by the far half's plane.
            IPFlywheelPortalClip.farHalfOverride = null;
            drawing = false;
            if (clipPortal && !clipPortalWasOn) {
                GL11.glDisable(GL30.GL_CLIP_DISTANCE0);
            }
        }
        // Reached only after a pass that did not throw; logs once.
        if (!logged) {
            logged = true;
            LOGGER.info("[IPStraddle] drawing far halves of Flywheel parts through portals");
        }
    }

    /** A camera at the unmapped position, looking along the unmapped direction. */
    private static final class FarHalfCamera extends Camera {
        /**
         * With yaw atan2(-x, z) and pitch asin(-y): a look along +Z gives yaw 0, along -X gives
         * yaw 90, and straight down gives pitch 90; the clamp keeps asin defined when rounding
         * pushes y past 1.
         */
        FarHalfCamera(Vec3 position, Vector3f look) {
            this.setPosition(position);
            // Yaw and pitch in degrees from the look vector.
            this.setRotation((float) Math.toDegrees(Math.atan2(-look.x, look.z)),
                (float) Math.toDegrees(Math.asin(Mth.clamp(-look.y, -1.0F, 1.0F))));
        }
    }

    /**
     * The record's component accessors match RenderContext's methods by name, so it implements the
     * interface with no body.
     */
    private record FarHalfContext(LevelRenderer renderer, ClientLevel level,
                                  RenderBuffers buffers, Matrix4fc modelView,
                                  Matrix4fc projection, Matrix4fc viewProjection,
                                  Camera camera, float partialTick) implements RenderContext {
    }
}
