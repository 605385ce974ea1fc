/*
 * Draws laser beams that pass through portals, on the client. track keeps the set of lasers whose
 * behaviour has a portal trace and registers a render-stage listener the first time one appears.
 * After block entities render, onStage redraws every leg after the first that lies in the level
 * being rendered. Each leg is moved by its source isometry and clipped at its entry portal, its
 * exit portal and the active portal plane. For the origin leg, beforeRender captures the block
 * entity pose and clipToFirstLeg uses it to cut the beam at the first exit portal; that returned
 * source must later go to flush.
 */
package velretix.imm_ptl.core.compat.sable_integration;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.simulated_team.simulated.content.blocks.lasers.AbstractLaserBlockEntity;
import dev.simulated_team.simulated.content.blocks.lasers.AbstractLaserRenderer;
import dev.simulated_team.simulated.content.blocks.lasers.LaserBehaviour;
import dev.simulated_team.simulated.content.blocks.lasers.laser_pointer.LaserPointerRenderer;
import dev.simulated_team.simulated.index.SimRenderTypes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3f;
import org.joml.Matrix4d;
import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.joml.Vector3f;
import org.joml.Vector4f;

import velretix.imm_ptl.core.ClientWorldLoader;
import velretix.imm_ptl.core.compat.iris_compatibility.IPIrisRenderTypes;
import velretix.imm_ptl.core.compat.mixin_create.IPLaserRendererInvoker;
import velretix.imm_ptl.core.compat.sable_straddle.IPPortalIsometry;
import velretix.imm_ptl.core.compat.sable_straddle.client.IPPlaneClippingBufferSource;
import velretix.imm_ptl.core.portal.Portal;
import velretix.imm_ptl.core.render.context_management.PortalRendering;
import velretix.q_misc_util.my_util.Plane;

public final class IPLaserPortalsClient {

    /**
     * Backed by a WeakHashMap, so a behaviour that nothing else references drops out on its own;
     * onStage also removes lasers whose block entity was removed.
     */
    private static final Set<LaserBehaviour> THROUGH =
        Collections.newSetFromMap(new WeakHashMap<>());

    /**
     * Set on the first non-null trace and never cleared, so the listener is added at most once.
     */
    private static boolean registered;

    /**
     * Nesting depth of renderClippedInPortalPass; while above zero, nested calls draw straight
     * into the already clipped source instead of adding another clip.
     */
    private static int portalClipDepth;

    /**
     * Written by beforeRender and read by clipToFirstLeg; while it is still null, clipToFirstLeg
     * returns its source unchanged.
     */
    @Nullable
    private static Matrix4f blockEntityPose;

    private IPLaserPortalsClient() {
    }

    // Client world for the dimension, or null if it is not loaded
    @Nullable
    static Level optionalWorld(ResourceKey<Level> dimension) {
        return ClientWorldLoader.getOptionalWorld(dimension);
    }

    /**
     * A null trace only untracks the laser; the listener stays registered.
     */
    public static void track(LaserBehaviour laser, @Nullable IPLaserPortals.Trace trace) {
        if (trace == null) {
            THROUGH.remove(laser);
            return;
        }
        if (!registered) {
            registered = true;
            NeoForge.EVENT_BUS.addListener(RenderLevelStageEvent.class, IPLaserPortalsClient::onStage);
        }
        THROUGH.add(laser);
    }

    // During portal rendering, clip the render to the active portal clipping plane
    public static void renderClippedInPortalPass(
        BlockEntity blockEntity,
        PoseStack pose,
        MultiBufferSource buffer,
        Consumer<MultiBufferSource> render
    ) {
        // Clips only at the outermost call, during a portal pass, for a block entity that has a
        // level.
        @Nullable Plane clip = portalClipDepth == 0
            && PortalRendering.isRendering()
            && blockEntity.getLevel() != null
            ? PortalRendering.getActiveClippingPlane() : null;

        if (clip == null) {
            render.accept(buffer);
            return;
        }

        // Index 0 is the normal in the current pose's space, index 1 the anchor point.
        Vector3f[] drawing = drawingPlane(blockEntity, pose.last().pose(), clip.pos(), clip.normal());
        IPPlaneClippingBufferSource clipped = new IPPlaneClippingBufferSource(buffer, drawing[0], drawing[1]);
        // Raised before rendering so nested calls see a depth above zero; the finally restores it
        // and flushes even if render throws.
        portalClipDepth++;
        try {
            render.accept(clipped);
        } finally {
            portalClipDepth--;
            clipped.flush();
        }
    }

    public static void beforeRender(PoseStack pose) {
        // Copied, so later pushes or translations on the stack leave the captured matrix
        // unchanged.
        IPLaserPortalsClient.blockEntityPose = new Matrix4f(pose.last().pose());
        IPLaserIrisPortals.setLaserType(
            SimRenderTypes.laser()
        );
    }

    // Clip the origin leg at the plane of the first leg's exit portal
    public static MultiBufferSource clipToFirstLeg(
        AbstractLaserBlockEntity blockEntity,
        LaserBehaviour laser,
        MultiBufferSource source
    ) {
        // The behaviour is cast to Holder, so it must implement that interface.
        IPLaserPortals.Trace trace = ((IPLaserPortals.Holder) laser).ip$portalTrace();
        Matrix4f pose = blockEntityPose;
        if (trace == null || pose == null || blockEntity.getLevel() == null) {
            return source;
        }
        IPLaserPortals.Leg first = trace.legs().get(0);
        Portal exit = first.exit();
        if (exit == null) {
            return source;
        }
        // The exit normal is turned to point back toward the leg's start, so the plane has the
        // same orientation whichever way the portal faces.
        Vec3 normal = keepToward(exit.getNormal(), first.from().subtract(first.to()));
        Vector3f[] drawing = drawingPlane(blockEntity, pose, first.to(), normal);
        return new IPPlaneClippingBufferSource(source, drawing[0], drawing[1]);
    }

    public static void flush(MultiBufferSource source) {
        if (source instanceof IPPlaneClippingBufferSource c) {
            c.flush();
        }
    }

    /**
     * Runs only once per frame, at AFTER_BLOCK_ENTITIES, and does nothing when no laser is
     * tracked.
     */
    private static void onStage(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_BLOCK_ENTITIES) {
            return;
        }
        if (THROUGH.isEmpty()) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        Level rendered = mc.level;
        if (rendered == null) {
            return;
        }
        Vec3 camera = event.getCamera().getPosition();
        float partialTick = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        boolean drew = false;

        // Iterates over a copy because the loop removes entries from THROUGH.
        for (LaserBehaviour laser : List.copyOf(THROUGH)) {
            BlockEntity blockEntity = laser.blockEntity;
            if (blockEntity.isRemoved() || blockEntity.getLevel() == null) {
                THROUGH.remove(laser);
                continue;
            }
            IPLaserPortals.Trace trace = ((IPLaserPortals.Holder) laser).ip$portalTrace();
            // A laser that is not casting is skipped but stays tracked.
            if (trace == null || !laser.shouldCast()) {
                continue;
            }
            // Starts at 1 because leg 0 is the origin leg. Only legs in the level currently being
            // rendered are drawn.
            for (int i = 1; i < trace.legs().size(); i++) {
                IPLaserPortals.Leg leg = trace.legs().get(i);
                if (leg.level() == rendered) {
                    drew |= drawLeg((AbstractLaserBlockEntity) blockEntity, laser, trace, i, camera, partialTick, buffers);
                }
            }
        }

        // Flush the laser batch if any leg was drawn
        if (drew) {
            // Ends the laser batch so the geometry drawn here is submitted within this stage.
            buffers.endBatch(SimRenderTypes.laser());
        }
    }

    // Draw leg[index] of the trace through its portal transform
    private static boolean drawLeg(
        AbstractLaserBlockEntity blockEntity,
        LaserBehaviour laser,
        IPLaserPortals.Trace trace,
        int index,
        Vec3 camera,
        float partialTick,
        MultiBufferSource buffers
    ) {
        BlockEntityRenderer<BlockEntity> renderer = Minecraft.getInstance()
            .getBlockEntityRenderDispatcher()
            .getRenderer(blockEntity);
        if (!(renderer instanceof AbstractLaserRenderer laserRenderer)) {
            return false;
        }

        Vector4f colors = laserRenderer.getColors(blockEntity, partialTick);
        // A colour with zero alpha draws nothing.
        if (colors.w <= 0.0F) {
            return false;
        }
        // Laser pointers with an all-zero color draw no beam
        if (laserRenderer instanceof LaserPointerRenderer
            && colors.x == 0 && colors.y == 0 && colors.z == 0) {
            return false;
        }

        IPLaserPortals.Leg leg = trace.legs().get(index);
        IPLaserPortals.Leg previous = trace.legs().get(index - 1);

        // Composed as camera offset, then the leg's source isometry, then any sub-level render
        // pose, then the block position, mapping block-local points into camera-relative space
        // behind the portal.
        Matrix4d matrix = new Matrix4d()
            // world space relative to the camera
            .translation(-camera.x, -camera.y, -camera.z)
            .mul(matrixOf(leg.fromSource()));
        BlockPos pos = blockEntity.getBlockPos();
        if (Sable.HELPER.getContaining(blockEntity) instanceof ClientSubLevel subLevel) {
            matrix.mul(subLevel.renderPose().bakeIntoMatrix(new Matrix4d()));
        }
        matrix.translate(pos.getX(), pos.getY(), pos.getZ());

        PoseStack pose = new PoseStack();
        Matrix4f drawing = new Matrix4f(matrix);
        pose.last().pose().set(drawing);
        // normal() gives the inverse transpose of the upper 3x3, so normals follow the rotation.
        pose.last().normal().set(new Matrix3f(drawing).normal());

        // Use the Iris block entity render types while a shader pack is in use
        MultiBufferSource source = IPLaserIrisPortals.shaderPackInUse()
            ? IPIrisRenderTypes.asBlockEntity(buffers)
            : buffers;
        // Clipping sources wrapped around the buffer, flushed innermost first after drawing
        List<IPPlaneClippingBufferSource> clips = new ArrayList<>();

        // Rear clip: cut the part behind the previous leg's exit portal plane
        Portal entry = previous.exit();
        if (entry != null) {
            // previous.to() is where the previous leg meets its exit portal; transforming it
            // through that portal gives this leg's starting point on the far side.
            Vec3 entryPoint = entry.transformPoint(previous.to());
            // Oriented along the beam, toward this leg's end.
            Vec3 entryNormal = keepToward(
                entry.transformLocalVecNonScale(entry.getNormal()),
                leg.to().subtract(entryPoint)
            );
            // Plane anchors are camera-relative to match the camera translation applied in the
            // drawing matrix.
            source = clip(source, clips, entryPoint.subtract(camera), entryNormal);
        }
        // Far clip at this leg's exit portal
        if (leg.exit() != null) {
            Vec3 anchor = leg.to().subtract(camera);
            // Same orientation rule as clipToFirstLeg: pointing back toward the leg's start.
            Vec3 normal = keepToward(leg.exit().getNormal(), leg.from().subtract(leg.to()));
            source = clip(source, clips, anchor, normal);
        }
        // Clip of the portal currently being rendered
        if (PortalRendering.isRendering()) {
            Plane portalClip = PortalRendering.getActiveClippingPlane();
            if (portalClip != null) {
                // Only the plane's position is shifted by the camera; its normal is used as is.
                source = clip(source, clips, portalClip.pos().subtract(camera), portalClip.normal());
            }
        }

        IPLaserRendererInvoker invoker = (IPLaserRendererInvoker) laserRenderer;
        pose.pushPose();
        // The renderer's own pose transform and beam construction are reached through the
        // IPLaserRendererInvoker cast.
        invoker.ip$transformPose(blockEntity, laser, pose);
        invoker.ip$createLaser(
            colors,
            pose,
            source,
            laser.getRange(),
            laserRenderer.getLaserLength(laser)
        );
        pose.popPose();
        // flush the clips innermost first
        for (int i = clips.size() - 1; i >= 0; i--) {
            // Each clip wraps the one added before it, so the last one received the draw calls;
            // flushing from the end forward pushes each clip's output into the next before that
            // one flushes.
            clips.get(i).flush();
        }
        return true;
    }

    private static MultiBufferSource clip(
        MultiBufferSource source,
        List<IPPlaneClippingBufferSource> clips,
        Vec3 anchor,
        Vec3 normal
    ) {
        // The constructor takes the normal first and the anchor second, the same order
        // drawingPlane returns.
        IPPlaneClippingBufferSource clip =
            new IPPlaneClippingBufferSource(
                source,
                new Vector3f((float) normal.x, (float) normal.y, (float) normal.z),
                new Vector3f((float) anchor.x, (float) anchor.y, (float) anchor.z)
            );
        clips.add(clip);
        return clip;
    }

    // Flip the normal so that it points toward the given direction
    private static Vec3 keepToward(Vec3 normal, Vec3 toward) {
        // A zero dot product keeps the normal. For example, normal (0,0,1) with toward (0,0,-2)
        // gives a dot of -2, so the result is (0,0,-1).
        return normal.dot(toward) >= 0.0 ? normal : normal.scale(-1.0);
    }

    /**
     * translation then rotate builds T·R, so points are rotated first and then translated.
     */
    private static Matrix4d matrixOf(IPPortalIsometry iso) {
        Vec3 t = iso.translation();
        return new Matrix4d()
            .translation(t.x, t.y, t.z)
            .rotate(new Quaterniond(iso.rotation()));
    }

    // Convert a world-space plane into the drawing space of the pose;
    // returns the normal and an anchor point
    private static Vector3f[] drawingPlane(
        BlockEntity blockEntity,
        Matrix4fc pose,
        Vec3 point,
        Vec3 normal
    ) {
        BlockPos pos = blockEntity.getBlockPos();
        Vector3d local = new Vector3d(point.x, point.y, point.z);
        Vector3d localNormal = new Vector3d(normal.x, normal.y, normal.z);
        // On a sub-level, its render pose is undone: the point is inverse-transformed and the
        // normal is rotated by the conjugate orientation.
        if (Sable.HELPER.getContaining(blockEntity) instanceof ClientSubLevel subLevel) {
            subLevel.renderPose().transformPositionInverse(local);
            new Quaterniond(subLevel.renderPose().orientation()).conjugate().transform(localNormal);
        }
        // Made relative to the block origin to match a pose that starts at the block position. The
        // normal uses transformDirection, which ignores translation, and is normalized because the
        // pose may scale.
        local.sub(pos.getX(), pos.getY(), pos.getZ());
        Vector3f anchor = pose.transformPosition(
            new Vector3f((float) local.x, (float) local.y, (float) local.z)
        );
        Vector3f drawingNormal = pose
            .transformDirection(new Vector3f((float) localNormal.x, (float) localNormal.y, (float) localNormal.z))
            .normalize();
        return new Vector3f[]{drawingNormal, anchor};
    }
}
