/*
 * Records the vertex data of position-texture-color meshes drawn while the shader-pack portal
 * renderer is active, grouped by portal layer together with the dimension, camera position and
 * matrices current at draw time. beforeDraw stores each batch and, for the first batch after a
 * reset, copies the main target's depth so correctPortalDepth can later draw that layer's batches
 * depth-only into a deferred target with a dedicated shader. In the after-block-entities stage of
 * an inner layer, onStage maps the next outer layer's batches through the portal being rendered,
 * clips them to the camera's side of the exit plane and redraws them in strips with the laser
 * render type. All state is static and shared, and snapshotLayer must be reset by
 * correctPortalDepth, clear or clearAll before another snapshot is taken.
 */
package velretix.imm_ptl.core.compat.sable_integration;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

import velretix.imm_ptl.core.IPCGlobal;
import velretix.imm_ptl.core.compat.iris_compatibility.IPIrisDepthFormatFix;
import velretix.imm_ptl.core.compat.iris_compatibility.IPIrisRenderTypes;
import velretix.imm_ptl.core.compat.iris_compatibility.IrisInterface;
import velretix.imm_ptl.core.compat.iris_compatibility.IrisPortalRenderer;
import velretix.imm_ptl.core.compat.sable_straddle.client.IPPlaneClippingBufferSource;
import velretix.imm_ptl.core.portal.Portal;
import velretix.imm_ptl.core.render.MyRenderHelper;
import velretix.imm_ptl.core.render.SecondaryFrameBuffer;

// While a shader pack renders portals, beam quads drawn in each portal layer are kept together
// with the camera and matrices they were drawn with. They are used to write beam depths into the
// deferred depth buffer of their layer, and to redraw the outer layer's beams through the portal
// in the inner layer.
public final class IPLaserIrisPortals {
    /**
     * Positions are relative to the camera stored with them, so adding camera gives world
     * coordinates; vertex i uses positions[3i..3i+2], uvs[2i..2i+1] and colors[i], and
     * colors.length is the vertex count.
     */
    private record Batch(
        float[] positions,
        float[] uvs,
        int[] colors,
        ResourceKey<Level> dimension,
        Vec3 camera,
        Matrix4f modelView,
        Matrix4f projection
    ) {
    }

    /**
     * Indexed by portal layer; beforeDraw grows it on demand, and clear and clearAll only empty
     * the inner lists, so indices stay valid.
     */
    private static final List<List<Batch>> BATCHES = new ArrayList<>();

    /**
     * Created on the first snapshot and reused afterwards, resized by prepare each time.
     */
    @Nullable
    private static SecondaryFrameBuffer snapshot;
    /**
     * Layer whose depth the snapshot holds, or -1 for none; while it is non-negative beforeDraw
     * takes no further snapshot.
     */
    private static int snapshotLayer = -1;

    /**
     * Shadow map passes are excluded, so their draws are neither recorded nor used for redrawing.
     */
    private static boolean active() {
        return IPCGlobal.renderer == IrisPortalRenderer.instance
            && !IrisInterface.invoker.isRenderingShadowMap();
    }

    private IPLaserIrisPortals() {
    }

    /**
     * Also acts as the flag for whether the stage listener has been registered.
     */
    @Nullable private static RenderType laserType;

    /**
     * Sets the render type of laser beams. The stage listener that redraws the beams
     * through portals is registered the first time a type is set.
     */
    public static void setLaserType(RenderType type) {
        // Checking before assigning means later calls only replace the type instead of adding
        // another listener; LOWEST priority runs it after the other listeners of each stage.
        if (laserType == null) {
            net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(
                net.neoforged.bus.api.EventPriority.LOWEST, false,
                net.neoforged.neoforge.client.event.RenderLevelStageEvent.class,
                IPLaserIrisPortals::onStage);
        }
        laserType = type;
    }

    /**
     * Compares by reference, so only the exact instance passed to setLaserType matches.
     */
    public static boolean isLaserType(RenderType type) {
        return type == laserType;
    }

    /**
     * Unlike active, this is also true while the shadow map is rendering.
     */
    public static boolean shaderPackInUse() {
        return IPCGlobal.renderer == IrisPortalRenderer.instance;
    }

    /**
     * Only records the mesh and never draws it; the byte offsets below are valid only for the
     * POSITION_TEX_COLOR layout, hence the format check.
     */
    public static void beforeDraw(MeshData meshData) {
        Minecraft mc = Minecraft.getInstance();
        if (!active() || mc.level == null) return;
        if (meshData.drawState().format() != DefaultVertexFormat.POSITION_TEX_COLOR) return;

        // duplicate gives an independent position and byte order, so reading leaves the mesh's own
        // buffer untouched.
        ByteBuffer buf = meshData.vertexBuffer().duplicate().order(ByteOrder.nativeOrder());
        int vertexCount = meshData.drawState().vertexCount();
        // Each vertex holds three position floats at bytes 0 to 11, two UV floats at 12 to 19 and
        // a four-byte color at 20, so with a 24-byte stride vertex 2 starts 48 bytes past the
        // buffer's position.
        int stride = DefaultVertexFormat.POSITION_TEX_COLOR.getVertexSize();
        float[] positions = new float[vertexCount * 3];
        float[] uvs = new float[vertexCount * 2];
        int[] colors = new int[vertexCount];
        for (int i = 0; i < vertexCount; i++) {
            // Reads are absolute and offset from the current position, so data not starting at
            // byte 0 is still read correctly.
            int o = buf.position() + i * stride;
            positions[i * 3] = buf.getFloat(o);
            positions[i * 3 + 1] = buf.getFloat(o + 4);
            positions[i * 3 + 2] = buf.getFloat(o + 8);
            uvs[i * 2] = buf.getFloat(o + 12);
            uvs[i * 2 + 1] = buf.getFloat(o + 16);
            colors[i] = buf.getInt(o + 20);
        }

        int layer = velretix.imm_ptl.core.render.context_management.PortalRendering.getPortalLayer();
        if (snapshotLayer < 0) {
            // keep the depth as it was before the first beam was drawn
            takeDepthSnapshot(layer);
        }
        while (BATCHES.size() <= layer) BATCHES.add(new ArrayList<>());
        // The matrices are copied because RenderSystem's current ones change as rendering
        // continues; the camera position is kept so onStage can rebuild world positions.
        BATCHES.get(layer).add(new Batch(
            positions, uvs, colors,
            mc.level.dimension(),
            mc.gameRenderer.getMainCamera().getPosition(),
            new Matrix4f(RenderSystem.getModelViewMatrix()),
            new Matrix4f(RenderSystem.getProjectionMatrix())
        ));
    }

    /**
     * Copies only the depth of the main target into the snapshot, then rebinds the previously
     * bound read and draw framebuffers so the caller's bindings are unchanged.
     */
    private static void takeDepthSnapshot(int layer) {
        RenderTarget main = Minecraft.getInstance().getMainRenderTarget();
        if (snapshot == null) snapshot = new SecondaryFrameBuffer();
        snapshot.prepare(main.width, main.height);
        // A depth blit needs the source and destination depth formats to match, so the snapshot's
        // format is set to the deferred one before copying.
        IPIrisDepthFormatFix.matchDeferredDepthFormat(main, snapshot.fb);
        // depth blits must filter nearest
        int previousReadFb = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
        int previousDrawFb = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
        GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, main.frameBufferId);
        GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, snapshot.fb.frameBufferId);
        GL30.glBlitFramebuffer(0, 0, main.width, main.height, 0, 0, main.width, main.height,
            GL11.GL_DEPTH_BUFFER_BIT, GL11.GL_NEAREST);
        GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, previousReadFb);
        GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, previousDrawFb);
        snapshotLayer = layer;
    }

    /**
     * snapshotLayer is read and reset before any early return, so the next beforeDraw always takes
     * a fresh snapshot; the snapshot is used only if it was taken for this same layer.
     */
    public static void correctPortalDepth(int layer, int nearestDepth, RenderTarget deferred) {
        ShaderInstance shader = MyRenderHelper.portalBeamDepthShader;
        boolean snapshotReady = snapshotLayer == layer && snapshot != null;
        snapshotLayer = -1;
        if (layer >= BATCHES.size() || BATCHES.get(layer).isEmpty()) return;
        if (shader == null || !snapshotReady) {
            return;
        }

        // write the layer's beam depths into the deferred target, depth only
        deferred.bindWrite(true);
        // Color writes are masked so only depth changes; with GL_ALWAYS every beam fragment
        // writes, the final depth being left to the shader, which samples the two depth textures
        // bound below; culling is off so either winding draws.
        GL11.glDisable(GL11.GL_STENCIL_TEST);
        RenderSystem.colorMask(false, false, false, false);
        RenderSystem.enableDepthTest();
        RenderSystem.depthFunc(GL11.GL_ALWAYS);
        RenderSystem.depthMask(true);
        RenderSystem.disableCull();

        // nearestDepth is a texture id supplied by the caller.
        shader.setSampler("IPMainDepth", nearestDepth);
        shader.setSampler("IPBeforeBeamsDepth", snapshot.fb.getDepthTextureId());
        for (Batch batch : BATCHES.get(layer)) {
            int vertexCount = batch.colors().length;
            // Fewer than four vertices cannot form one quad.
            if (vertexCount < 4) continue;
            // Only positions are rebuilt, since UVs and colors are not needed when color writes
            // are masked.
            BufferBuilder builder = Tesselator.getInstance().begin(
                VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION
            );
            float[] positions = batch.positions();
            for (int i = 0; i < vertexCount; i++) {
                builder.addVertex(positions[i * 3], positions[i * 3 + 1], positions[i * 3 + 2]);
            }
            MeshData meshData = builder.build();
            if (meshData == null) continue;
            // Each batch uses the matrices it was drawn with, so its camera-relative positions
            // land where they appeared.
            shader.MODEL_VIEW_MATRIX.set(batch.modelView());
            shader.PROJECTION_MATRIX.set(batch.projection());
            shader.apply();
            BufferUploader.draw(meshData);
            shader.clear();
        }

        // Restores cull, the usual LEQUAL depth test and color writes for later drawing.
        RenderSystem.enableCull();
        RenderSystem.depthFunc(GL11.GL_LEQUAL);
        RenderSystem.colorMask(true, true, true, true);
    }

    /**
     * Works only in an inner layer, because it redraws batches of the layer directly outside the
     * current one.
     */
    private static void onStage(net.neoforged.neoforge.client.event.RenderLevelStageEvent event) {
        if (event.getStage() != net.neoforged.neoforge.client.event.RenderLevelStageEvent.Stage.AFTER_BLOCK_ENTITIES) return;
        if (laserType == null || !active()) return;
        if (!velretix.imm_ptl.core.render.context_management.PortalRendering.isRendering()) return;

        int currentLayer = velretix.imm_ptl.core.render.context_management.PortalRendering.getPortalLayer();
        int outer = currentLayer - 1;
        if (outer < 0 || outer >= BATCHES.size() || BATCHES.get(outer).isEmpty()) return;

        Portal portal = velretix.imm_ptl.core.render.context_management.PortalRendering.getRenderingPortal();
        Vec3 cam = event.getCamera().getPosition();
        Vec3 exitPos = portal.getDestPos();
        // The normal is rotated to the destination side without scaling; a camera lying on the
        // plane gives a dot of 0 and keeps the unflipped normal.
        Vec3 normal = portal.transformLocalVecNonScale(portal.getNormal());
        // keep the side of the portal's destination plane that the camera is on
        Vec3 kept = normal.dot(cam.subtract(exitPos)) >= 0 ? normal : normal.scale(-1);

        // the outer layer's beams are redrawn through the portal, clipped to the kept side
        MultiBufferSource.BufferSource realBuffers = Minecraft.getInstance().renderBuffers().bufferSource();
        // The plane is given relative to the current camera, through the exit point exitPos minus
        // cam, with the kept normal.
        IPPlaneClippingBufferSource buffers = new IPPlaneClippingBufferSource(
            IPIrisRenderTypes.asBlockEntity(realBuffers),
            new Vector3f((float) kept.x, (float) kept.y, (float) kept.z),
            new Vector3f((float) (exitPos.x - cam.x), (float) (exitPos.y - cam.y), (float) (exitPos.z - cam.z))
        );
        boolean wroteAny = false;
        for (Batch batch : BATCHES.get(outer)) {
            // Batches recorded in another dimension than the portal's origin world are skipped,
            // compared by reference.
            if (batch.dimension() != portal.getOriginWorld().dimension()) continue;
            VertexConsumer consumer = buffers.getBuffer(laserType);

            float[] positions = batch.positions();
            int verts = batch.colors().length;
            Vector3f[] dest = new Vector3f[verts];
            for (int i = 0; i < verts; i++) {
                // Adding the batch camera gives the world point, transformPoint maps it through
                // the portal, and subtracting the current camera makes it camera-relative again.
                Vec3 p = portal.transformPoint(new Vec3(
                    positions[i * 3] + batch.camera().x,
                    positions[i * 3 + 1] + batch.camera().y,
                    positions[i * 3 + 2] + batch.camera().z
                )).subtract(cam);
                dest[i] = new Vector3f((float) p.x, (float) p.y, (float) p.z);
            }

            // Only whole groups of four vertices are used; a trailing partial group is dropped.
            for (int q = 0; q + 3 < verts; q += 4) {
                addInPieces(consumer, batch, dest, q);
            }
            wroteAny = true;
        }
        // Pending clipped geometry is flushed first; endBatch is called only when at least one
        // batch was written.
        buffers.flush();
        if (wroteAny) {
            realBuffers.endBatch(laserType);
        }
    }

    /**
     * For a quad 0.2 wide and 10 long, edges 0-1 and 2-3 sum to 0.4, below 20, so flip is true,
     * vertices 0 and 1 are the ends, sz is 10 and it is cut into 10 strips.
     */
    private static void addInPieces(VertexConsumer consumer, Batch batch, Vector3f[] dest, int quad) {
        // the pair of opposite edges with the smaller total length are the quad's ends;
        // the quad is cut into strips along the other two edges
        boolean flip = dest[quad].distance(dest[quad + 1]) + dest[quad + 2].distance(dest[quad + 3])
                <= dest[quad + 1].distance(dest[quad + 2]) + dest[quad + 3].distance(dest[quad]);
        int b0 = flip ? quad : quad + 1;
        int b1 = flip ? quad + 1 : quad + 2;
        int t1 = flip ? quad + 2 : quad + 3;
        int t0 = flip ? quad + 3 : quad;

        // about one piece per unit of the longer side, at most 256
        float sz = Math.max(dest[b0].distance(dest[t0]), dest[b1].distance(dest[t1]));
        // At least one piece, and at most 256 however long the quad is.
        int n = Math.max(1, Math.min(256, (int) Math.ceil(sz)));
        // Each strip repeats the order b0, b1, t1, t0, which is the original vertex order or a
        // rotation of it, so winding is kept.
        for (int k = 0; k < n; k++) {
            float f0 = (float) k / n;
            float f1 = (float) (k + 1) / n;
            addLerped(consumer, batch, dest, b0, t0, f0);
            addLerped(consumer, batch, dest, b1, t1, f0);
            addLerped(consumer, batch, dest, b1, t1, f1);
            addLerped(consumer, batch, dest, b0, t0, f1);
        }
    }

    /**
     * Interpolates position, UV and each color byte linearly from vertex a toward vertex b by f.
     */
    private static void addLerped(VertexConsumer consumer, Batch batch, Vector3f[] dest, int a, int b, float f) {
        Vector3f position = new Vector3f(dest[a]).lerp(dest[b], f);
        float[] uvs = batch.uvs();
        int c0 = batch.colors()[a];
        int c1 = batch.colors()[b];
        consumer.addVertex(position.x, position.y, position.z)
            .setUv(uvs[a * 2] + (uvs[b * 2] - uvs[a * 2]) * f,
                uvs[a * 2 + 1] + (uvs[b * 2 + 1] - uvs[a * 2 + 1]) * f)
            .setColor(
                lerpChannel(c0, c1, 0, f), lerpChannel(c0, c1, 8, f),
                lerpChannel(c0, c1, 16, f), lerpChannel(c0, c1, 24, f)
            );
    }

    /**
     * For channel values 16 and 48 with f 0.5, returns 32; the bytes at shifts 0, 8, 16 and 24 are
     * passed as the four setColor arguments in that order.
     */
    private static int lerpChannel(int a, int b, int shift, float f) {
        int ca = a >>> shift & 0xFF;
        int cb = b >>> shift & 0xFF;
        return Math.round(ca + (cb - ca) * f);
    }

    public static boolean hasBeams(int layer) {
        return layer < BATCHES.size() && !BATCHES.get(layer).isEmpty();
    }

    /**
     * Also releases the snapshot claim if it belongs to this layer, so the next beam takes a new
     * one.
     */
    public static void clear(int layer) {
        if (layer < BATCHES.size()) BATCHES.get(layer).clear();
        if (snapshotLayer == layer) snapshotLayer = -1;
    }

    /**
     * Keeps the per-layer lists and the snapshot framebuffer for reuse.
     */
    public static void clearAll() {
        BATCHES.forEach(List::clear);
        snapshotLayer = -1;
    }
}
