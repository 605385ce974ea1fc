/*
 * clips and re-draws the items on Create belts whose ends sit at a portal. while the belt renderer
 * draws a controller, clipNear wraps its buffer source so items are cut at each portal plane and
 * stores the wrapper in the shared clipping field. afterRenderItems must follow every clipNear
 * call to flush and clear that wrapper. once per frame, after block entities, onRenderStage
 * collects the belts whose exit leads into the level being shown. project then draws their items
 * past the plane through a far-side matrix, cut at the far plane, with projecting set, and
 * clipNear passes buffers straight through while it is set.
 */
package velretix.imm_ptl.core.compat.create_integration;

import com.mojang.blaze3d.vertex.PoseStack;
import com.simibubi.create.content.kinetics.belt.BeltBlock;
import com.simibubi.create.content.kinetics.belt.BeltBlockEntity;
import com.simibubi.create.content.kinetics.belt.BeltRenderer;
import com.simibubi.create.content.kinetics.belt.BeltSlope;
import com.simibubi.create.content.kinetics.belt.transport.BeltInventory;
import com.simibubi.create.content.kinetics.belt.transport.TransportedItemStack;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3f;
import org.joml.Matrix4d;
import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.joml.Vector3d;
import org.joml.Vector3f;

import velretix.imm_ptl.core.compat.iris_integration.IPIrisCompat;
import velretix.imm_ptl.core.compat.mixin_create.IPBeltRendererInvoker;
import velretix.imm_ptl.core.compat.portal_pieces.IPPortalShipFramesClient;
import velretix.imm_ptl.core.compat.sable_straddle.client.IPPlaneClippingBufferSource;

// the client side of IPCreatePortalBelts: the belt's own items are clipped at the near portal plane,
// and the items that passed the portal are drawn again at the far side, clipped at the far plane
public final class IPCreatePortalBeltsClient {
    /**
     * true only while the collected draws run in onRenderStage; the finally there resets it even
     * if a draw throws
     */
    private static boolean projecting;

    /**
     * handed from clipNear to afterRenderItems; null whenever the last clipNear call did not wrap
     * anything
     */
    private static @Nullable IPPlaneClippingBufferSource clipping;

    private IPCreatePortalBeltsClient() {}

    /**
     * are we drawing items for the far side
     */
    public static boolean isProjecting() {
        return projecting;
    }

    /**
     * for a portal-bearing belt controller, wraps the buffer source so that everything drawn
     * through it is clipped at the portal plane of each end that has an exit, and records the
     * wrapper so it can be flushed afterwards. otherwise the buffer source is passed through
     */
    public static MultiBufferSource clipNear(
        BeltBlockEntity be, PoseStack pose, MultiBufferSource bufferSource
    ) {
        // cleared first so an early pass-through return never leaves an earlier belt's wrapper for
        // afterRenderItems to flush
        clipping = null;

        // segments other than the controller, and draws made during projection, get the buffer
        // source unchanged
        if (projecting || !be.isController()) {
            return bufferSource;
        }

        // null means the belt has no exit data on the client, so nothing is clipped
        IPCreatePortalBelts.Ends ends = IPCreatePortalBelts.clientEnds(be);
        if (ends == null) {
            return bufferSource;
        }

        MultiBufferSource result = bufferSource;
        // each end that has an exit adds one wrapper around the previous result, so with exits at
        // both ends the buffer is cut by two planes and the end's wrapper is the outermost
        for (IPCreatePortalBelts.Exit exit : new IPCreatePortalBelts.Exit[]{
            ends.start(), ends.end()
        }) {
            if (exit != null) {
                // the plane point and the normal, exit.into() reversed, are moved from world space
                // into the space of the current pose
                Vector3f[] drawing = drawingPlane(
                    be.getBlockPos(), pose.last().pose(), exit.nearOnPlane(), exit.into().scale(-1.0)
                );
                // the constructor takes the normal first and the origin second, which is the order
                // drawingPlane returns
                result = new IPPlaneClippingBufferSource(result, drawing[0], drawing[1]);
            }
        }

        // only the outermost wrapper is kept, and it is the one afterRenderItems flushes
        clipping = result instanceof IPPlaneClippingBufferSource p ? p : null;
        return result;
    }

    /**
     * flushes the clipping buffer source recorded by clipNear, right after the items were rendered
     */
    public static void afterRenderItems() {
        // nothing to flush when clipNear passed through; clearing afterwards keeps a second call
        // from flushing the same wrapper twice
        if (clipping != null) {
            clipping.flush();
            clipping = null;
        }
    }

    /**
     * after the block entities, draws the items of every portal belt whose exit leads into this
     * level past the portal, at the far side, clipped at the far portal plane
     */
    public static void onRenderStage(RenderLevelStageEvent event) {
        // every other stage is ignored, so the projection runs once per frame
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_BLOCK_ENTITIES) {
            return;
        }

        Minecraft mc = Minecraft.getInstance();
        ClientLevel clientLevel = mc.level;
        Map<BeltBlockEntity, IPCreatePortalBelts.Ends> belts = IPCreatePortalBelts.clientBelts();
        if (clientLevel == null || belts.isEmpty()) {
            return;
        }

        List<Runnable> draws = new ArrayList<>();
        Vec3 cameraPos = event.getCamera().getPosition();
        float partialTick = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        MultiBufferSource.BufferSource bufferSource = mc.renderBuffers().bufferSource();

        for (Map.Entry<BeltBlockEntity, IPCreatePortalBelts.Ends> entry : belts.entrySet()) {
            BeltBlockEntity be = entry.getKey();
            if (be.isRemoved() || be.getLevel() == null) {
                continue;
            }
            // the items are drawn through BeltRenderer's own item code via the invoker, so any
            // other renderer is skipped
            if (!(mc.getBlockEntityRenderDispatcher().getRenderer(be) instanceof BeltRenderer renderer)) {
                continue;
            }
            IPCreatePortalBelts.Ends ends = entry.getValue();
            // false picks the start exit and true the end exit; atEnd also tells project which
            // side of the plane to take items from
            for (boolean atEnd : new boolean[]{false, true}) {
                IPCreatePortalBelts.Exit exit = atEnd ? ends.end() : ends.start();
                // only exits whose far side is the level now being rendered are drawn
                if (exit != null && exit.farLevel() == clientLevel) {
                    draws.add(() -> project(be, renderer, exit, atEnd, cameraPos, partialTick, bufferSource));
                }
            }
        }

        // the draws are gathered first so projecting is set only when there is something to draw
        if (draws.isEmpty()) {
            return;
        }

        projecting = true;
        try {
            draws.forEach(Runnable::run);
        } finally {
            projecting = false;
        }

        // the shared buffer batch is ended here only when no shader pack is in use
        if (!IPIrisCompat.isShaderPackInUse()) {
            bufferSource.endBatch();
        }
    }

    private static void project(
        BeltBlockEntity be,
        BeltRenderer renderer,
        IPCreatePortalBelts.Exit exit,
        boolean atEnd,
        Vec3 cameraPos,
        float partialTick,
        MultiBufferSource.BufferSource bufferSource
    ) {
        BeltInventory inventory = be.getInventory();
        if (inventory == null) {
            return;
        }

        // the plane as a position along the belt, compared with each item's beltPosition below
        float plane = IPCreatePortalBelts.planePosition(be, exit, atEnd);
        List<TransportedItemStack> past = new ArrayList<>();
        for (TransportedItemStack transported : inventory.getTransportedItems()) {
            // at the end exit the item is taken when its position exceeds plane - 0.75, at the
            // start when it is below plane + 0.75; with plane 4.0 at the end, an item at 3.5 is
            // taken and one at 3.0 is not, so an item still short of the plane by less than 0.75
            // is drawn and the far clip plane cuts it
            if (atEnd ? transported.beltPosition > plane - 0.75f : transported.beltPosition < plane + 0.75f) {
                past.add(transported);
            }
        }
        TransportedItemStack lazy = inventory.getLazyClientItem();
        // the lazy client item goes through the same test as the transported items
        if (lazy != null && (atEnd ? lazy.beltPosition > plane - 0.75f : lazy.beltPosition < plane + 0.75f)) {
            past.add(lazy);
        }
        if (past.isEmpty()) {
            return;
        }

        // belt-local -> near world -> far side -> far frame pose -> camera relative
        Matrix4d farPose = farPose(exit);
        // a far frame that has no render pose yields null, and nothing is drawn
        if (farPose == null) {
            return;
        }
        BlockPos posBe = be.getBlockPos();
        // applied to a point right to left: block offset, near world to far side, far frame pose,
        // then minus the camera, so the output is camera relative like the plane origin below
        Matrix4d projection = new Matrix4d()
            .translation(-cameraPos.x, -cameraPos.y, -cameraPos.z)
            .mul(farPose)
            .mul(exit.nearToFar())
            .translate(posBe.getX(), posBe.getY(), posBe.getZ());

        // a fresh stack, not the event's, carries the whole matrix; its normal matrix is derived
        // from the same matrix
        PoseStack poseStack = new PoseStack();
        Matrix4f mat4f = new Matrix4f(projection);
        poseStack.last().pose().set(mat4f);
        poseStack.last().normal().set(new Matrix3f(mat4f).normal());

        // the clipping plane: through the far portal point, facing the far side's direction
        Vector3d plo = farPose.transformPosition(new Vector3d(
            exit.farOnPlane().x, exit.farOnPlane().y, exit.farOnPlane().z
        ));
        Vector3d pno = farPose.transformDirection(new Vector3d(
            exit.farFacing().getStepX(), exit.farFacing().getStepY(), exit.farFacing().getStepZ()
        )).normalize();
        // narrowed to float and made camera relative so the plane lives in the same space as the
        // transformed vertices
        Vector3f drawingPlaneNormal = new Vector3f((float) pno.x, (float) pno.y, (float) pno.z);
        Vector3f drawingPlaneOrigin = new Vector3f(
            (float) (plo.x - cameraPos.x),
            (float) (plo.y - cameraPos.y),
            (float) (plo.z - cameraPos.z)
        );

        // the items are drawn through a fresh clipping buffer source over the block entity buffers
        IPPlaneClippingBufferSource cut = new IPPlaneClippingBufferSource(
            IPIrisCompat.beginBlockEntity(
                bufferSource, be.getBlockState()
            ),
            drawingPlaneNormal,
            drawingPlaneOrigin
        );
        try {
            // the shaft offset is facing's normal times -0.5 plus (0.5, 15/16, 0.5); for EAST, (1,
            // 0, 0), that gives (0, 15/16, 0.5)
            Direction facing = be.getBlockState().getValue(BlockStateProperties.HORIZONTAL_FACING);
            Vec3i directionVec = facing.getNormal();
            Vec3 shaft = Vec3.atLowerCornerOf(directionVec)
                .scale(-0.5).add(0.5, 15.0 / 16.0, 0.5);
            poseStack.translate(shaft.x, shaft.y, shaft.z);

            BeltSlope slope = be.getBlockState().getValue(BeltBlock.SLOPE);
            // DOWNWARD gives -1, UPWARD gives 1, every other slope 0
            int verticality = slope == BeltSlope.DOWNWARD ? -1 : (slope == BeltSlope.UPWARD ? 1 : 0);

            for (TransportedItemStack transported : past) {
                ((IPBeltRendererInvoker) renderer).ip$renderItem(
                    be,
                    partialTick,
                    poseStack,
                    cut,
                    0,
                    OverlayTexture.NO_OVERLAY,
                    facing,
                    directionVec,
                    slope,
                    verticality,
                    facing.getAxis() == Direction.Axis.X,
                    false,
                    transported,
                    shaft
                );
            }
        } finally {
            // in finally so clipped vertices always reach the underlying buffers and
            // endBlockEntity always pairs with beginBlockEntity, even if a draw throws
            cut.flush();
            IPIrisCompat.endBlockEntity();
        }
    }

    // pose of the far side: identity without a frame, otherwise the frame's render pose (may be null)
    private static @Nullable Matrix4d farPose(IPCreatePortalBelts.Exit exit) {
        // with no far frame the far side stays in world coordinates
        if (exit.farFrame() == null) {
            return new Matrix4d();
        }
        return IPPortalShipFramesClient.renderPose(exit.farFrame());
    }

    /**
     * the world point is made relative to the block first, since the pose matrix is the block
     * entity's own; the result holds the normal at index 0 and the point at index 1
     */
    private static Vector3f[] drawingPlane(BlockPos pos, Matrix4fc poseMatrix, Vec3 point, Vec3 normalWorld) {
        Vector3f pn = poseMatrix.transformPosition(new Vector3f(
            (float) (point.x - pos.getX()),
            (float) (point.y - pos.getY()),
            (float) (point.z - pos.getZ())
        ));
        Vector3f nn = poseMatrix.transformDirection(normalWorld.toVector3f()).normalize();
        return new Vector3f[]{nn, pn};
    }
}
