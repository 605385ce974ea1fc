/*
 * While a portal view is being rendered with an active clipping plane, outline geometry is drawn
 * through a buffer that clips every vertex against that plane; otherwise the render callback gets
 * the original buffer untouched. render first moves the plane into the same space as the emitted
 * vertices, using the current pose. It then hands the callback a wrapper that routes early, normal
 * and late buffers through three plane-clipping sources. All three sources are flushed before any
 * consumer is handed out, before any draw, and once the callback finishes.
 */
package velretix.imm_ptl.core.compat.create_integration;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.function.Consumer;

import net.createmod.catnip.render.SuperRenderTypeBuffer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

import velretix.imm_ptl.core.compat.sable_straddle.client.IPPlaneClippingBufferSource;
import velretix.imm_ptl.core.render.context_management.PortalRendering;
import velretix.q_misc_util.my_util.Plane;

/**
 * Clips outline vertices rendered within a portal view against the active
 * portal clipping plane.
 */
public final class IPOutlinerPortalClip {
    
    private IPOutlinerPortalClip() {
    }
    
    public static void render(PoseStack poseStack, SuperRenderTypeBuffer buffer,
                              Vec3 camera, Consumer<SuperRenderTypeBuffer> render) {
        Plane clip = PortalRendering.isRendering() ? PortalRendering.getActiveClippingPlane() : null;
        if (clip == null) {
            render.accept(buffer);
            return;
        }
        Matrix4f pose = poseStack.last().pose();
        // The plane point is made relative to the camera before the pose is applied, so it ends up
        // in the same frame as vertices drawn with this pose.
        Vec3 local = clip.pos().subtract(camera);
        Vector3f anchor = pose.transformPosition(
            new Vector3f((float) local.x, (float) local.y, (float) local.z));
        // transformDirection drops the pose's translation, and normalizing undoes any scale in the
        // matrix, so the normal stays a unit vector.
        Vector3f normal = pose.transformDirection(
            new Vector3f((float) clip.normal().x, (float) clip.normal().y, (float) clip.normal().z)).normalize();
        Clipped clipped = new Clipped(buffer, normal, anchor);
        // The finally block flushes whatever the clipping sources still hold into the delegate,
        // even when the render callback throws.
        try {
            render.accept(clipped);
        } finally {
            clipped.flush();
        }
    }
    
    /**
     * All three clipping sources share one plane normal and anchor, and each one wraps the
     * delegate method for its own stage.
     */
    private static final class Clipped implements SuperRenderTypeBuffer {
        private final SuperRenderTypeBuffer delegate;
        private final IPPlaneClippingBufferSource early;
        private final IPPlaneClippingBufferSource normal;
        private final IPPlaneClippingBufferSource late;
        
        Clipped(SuperRenderTypeBuffer delegate, Vector3f planeNormal, Vector3f anchor) {
            this.delegate = delegate;
            early = new IPPlaneClippingBufferSource(delegate::getEarlyBuffer, planeNormal, anchor);
            normal = new IPPlaneClippingBufferSource(delegate::getBuffer, planeNormal, anchor);
            late = new IPPlaneClippingBufferSource(delegate::getLateBuffer, planeNormal, anchor);
        }
        
        @Override
        public VertexConsumer getEarlyBuffer(RenderType type) {
            // Every entry point flushes all three sources before doing anything else, so pending
            // clipped output is written before another consumer is returned.
            flush();
            return early.getBuffer(type);
        }
        
        @Override
        public VertexConsumer getBuffer(RenderType type) {
            flush();
            return normal.getBuffer(type);
        }
        
        @Override
        public VertexConsumer getLateBuffer(RenderType type) {
            flush();
            return late.getBuffer(type);
        }
        
        @Override
        public void draw() {
            // The flush comes before the delegate draws, so clipped geometry still held in the
            // sources is part of that draw.
            flush();
            delegate.draw();
        }
        
        @Override
        public void draw(RenderType type) {
            flush();
            delegate.draw(type);
        }
        
        void flush() {
            early.flush();
            normal.flush();
            late.flush();
        }
    }
}
