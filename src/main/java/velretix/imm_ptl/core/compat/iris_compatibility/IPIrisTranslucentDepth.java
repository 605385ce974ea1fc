/*
 * Keeps depth snapshots for each portal layer during Iris translucent rendering and later uses
 * them to rewrite depth. The texture at the start of the translucent pass is recorded per layer,
 * and optional blit copies of the main depth are taken after the entity flush and before the
 * translucent hand. Each of those two copies lives in a single shared buffer tagged with the layer
 * it belongs to, so a later layer's capture replaces an earlier one. correctPortalDepth draws a
 * full-screen quad that combines the snapshots into the deferred target's depth, and
 * bindOcclusionTestTarget exposes the opaque depth for occlusion queries.
 */
package velretix.imm_ptl.core.compat.iris_compatibility;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.Arrays;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

import velretix.imm_ptl.core.IPCGlobal;
import velretix.imm_ptl.core.render.MyRenderHelper;
import velretix.imm_ptl.core.render.SecondaryFrameBuffer;
import velretix.imm_ptl.core.render.context_management.PortalRendering;

/**
 * Keeps depth snapshots per portal layer: the opaque depth at the start of the translucent pass,
 * the depth after the entity flush, and the depth before the translucent hand.
 * {@link #correctPortalDepth} uses them to rewrite the deferred target's depth.
 *
 * All of this is no-op when {@link IPCGlobal#renderer}
 * isn't {@link IrisPortalRenderer#instance} or while the shadow map is being rendered.
 */
public final class IPIrisTranslucentDepth {
    
    /** Per portal layer. 0 = none */
    private static int[] preTranslucent = new int[0];
    
    @Nullable
    private static SecondaryFrameBuffer beforeHand;
    /** -1 = none */
    private static int beforeHandLayer = -1;
    
    /**
     * Layer awaiting its post-entity snapshot, -1 = none
     */
    private static int awaitingEntityFlush = -1;
    @Nullable
    private static SecondaryFrameBuffer afterEntities;
    /** -1 = none */
    private static int afterEntitiesLayer = -1;
    
    /**
     * The occlusion framebuffer is generated lazily, where 0 means not yet created; testTexture
     * and testComplete cache the last attached texture and its completeness.
     */
    private static int testFramebuffer;
    private static int testTexture;
    private static boolean testComplete;
    
    private IPIrisTranslucentDepth() {
    }
    
    private static boolean active() {
        return IPCGlobal.renderer == IrisPortalRenderer.instance
            && !IrisInterface.invoker.isRenderingShadowMap();
    }
    
    /**
     * Records the depth texture at the start of the current layer's translucent pass.
     * With {@code separateEntityDraws}, {@link #afterEntityFlush()} takes a snapshot for this layer.
     */
    public static void onBeginTranslucents(int texture, boolean separateEntityDraws) {
        if (!active()) {
            return;
        }
        int layer = PortalRendering.getPortalLayer();
        // Grows to fit the layer. For example, length 0 and layer 2 copies to length 3, with the
        // new slots set to 0.
        if (preTranslucent.length <= layer) {
            preTranslucent = Arrays.copyOf(preTranslucent, layer + 1);
        }
        preTranslucent[layer] = texture;
        // Replaces any pending request, so only the latest layer's entity flush is captured.
        awaitingEntityFlush = separateEntityDraws ? layer : -1;
    }
    
    /**
     * Snapshots the main depth after the entity flush, if one was requested for the current layer.
     */
    public static void afterEntityFlush() {
        if (awaitingEntityFlush < 0) {
            return;
        }
        int layer = awaitingEntityFlush;
        // Cleared before the checks, so a request that no longer matches is dropped instead of
        // being reused later.
        awaitingEntityFlush = -1;
        if (!active() || layer != PortalRendering.getPortalLayer()) {
            return;
        }
        if (afterEntities == null) {
            afterEntities = new SecondaryFrameBuffer();
        }
        copyMainDepth(afterEntities);
        afterEntitiesLayer = layer;
    }
    
    /**
     * Snapshots the main depth before the translucent hand is drawn, for the current layer.
     */
    public static void beforeTranslucentHand() {
        if (!active()) {
            return;
        }
        if (beforeHand == null) {
            beforeHand = new SecondaryFrameBuffer();
        }
        copyMainDepth(beforeHand);
        beforeHandLayer = PortalRendering.getPortalLayer();
    }
    
    private static void copyMainDepth(SecondaryFrameBuffer into) {
        RenderTarget main = Minecraft.getInstance().getMainRenderTarget();
        into.prepare(main.width, main.height);
        // Match the capture target's depth format
        IPIrisDepthFormatFix.matchDeferredDepthFormat(main, into.fb);
        // The read and draw framebuffer bindings are saved and restored so callers keep whatever
        // target they had bound.
        int read = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
        int draw = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
        GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, main.frameBufferId);
        GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, into.fb.frameBufferId);
        // NEAREST filtering is the only filter GL allows when blitting the depth buffer.
        GL30.glBlitFramebuffer(0, 0, main.width, main.height, 0, 0, main.width, main.height,
            GL11.GL_DEPTH_BUFFER_BIT, GL11.GL_NEAREST);
        GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, read);
        GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, draw);
    }
    
    private static int preTranslucentDepth(int layer) {
        // Layers never recorded, or beyond the array, read as 0, meaning no snapshot.
        return layer < preTranslucent.length ? preTranslucent[layer] : 0;
    }
    
    /**
     * The layer's pre-translucent depth texture, or the main target's depth texture if none was recorded.
     */
    public static int nearestOpaqueDepth(int layer, RenderTarget main) {
        int texture = preTranslucentDepth(layer);
        return texture != 0 ? texture : main.getDepthTextureId();
    }
    
    /**
     * Rewrites the deferred target's depth with the portal translucent depth shader, sampling the
     * main depth, the layer's opaque depth and its before-hand depth.
     * Does nothing if no pre-translucent depth was recorded for the layer or the shader isn't loaded.
     */
    public static void correctPortalDepth(int layer, RenderTarget main, RenderTarget deferred) {
        int texture = preTranslucentDepth(layer);
        ShaderInstance shader = MyRenderHelper.portalTranslucentDepthShader;
        if (texture == 0 || shader == null) {
            return; // Nothing snapshotted or no shader
        }
        // Without a before-hand snapshot, fall back to the main depth
        int handTexture = beforeHandLayer == layer && beforeHand != null
            ? beforeHand.fb.getDepthTextureId() : main.getDepthTextureId();
        
        deferred.bindWrite(false);
        RenderSystem.viewport(0, 0, deferred.width, deferred.height);
        GL11.glDisable(GL11.GL_STENCIL_TEST);
        // Colour writes are off and the depth function is ALWAYS, so the quad overwrites every
        // depth value with the shader's output and touches no colour.
        RenderSystem.colorMask(false, false, false, false);
        RenderSystem.enableDepthTest();
        RenderSystem.depthFunc(GL11.GL_ALWAYS);
        RenderSystem.depthMask(true);
        RenderSystem.disableBlend();
        shader.setSampler("IPMainDepth", main.getDepthTextureId());
        // Prefer the post-entity snapshot when one exists for this layer
        int opaqueTexture = afterEntitiesLayer == layer && afterEntities != null
            ? afterEntities.fb.getDepthTextureId() : texture;
        shader.setSampler("IPPreTranslucentDepth", opaqueTexture);
        shader.setSampler("IPBeforeHandDepth", handTexture);
        shader.apply();
        // A unit quad in BLIT_SCREEN format, drawn once to cover the target for the shader pass.
        BufferBuilder builder = RenderSystem.renderThreadTesselator()
            .begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.BLIT_SCREEN);
        builder.addVertex(0.0f, 0.0f, 0.0f);
        builder.addVertex(1.0f, 0.0f, 0.0f);
        builder.addVertex(1.0f, 1.0f, 0.0f);
        builder.addVertex(0.0f, 1.0f, 0.0f);
        BufferUploader.draw(builder.buildOrThrow());
        shader.clear();
        // Puts the depth function and colour mask back to the values the rest of rendering
        // expects.
        RenderSystem.depthFunc(GL11.GL_LEQUAL);
        RenderSystem.colorMask(true, true, true, true);
    }
    
    /**
     * Binds a framebuffer having just the given layer's pre-translucent depth attached.
     *
     * @return true if that framebuffer is bound and complete; false if there is no such depth
     * or the framebuffer is incomplete (the main target is bound then).
     */
    public static boolean bindOcclusionTestTarget(int layer) {
        int texture = preTranslucentDepth(layer);
        if (texture == 0) {
            return false;
        }
        if (testFramebuffer == 0) {
            testFramebuffer = GL30.glGenFramebuffers();
        }
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, testFramebuffer);
        // The texture is attached on every call because the layer's snapshot texture can differ
        // between calls.
        GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_DEPTH_ATTACHMENT, GL11.GL_TEXTURE_2D, texture, 0);
        if (texture != testTexture) { // recheck completeness only when the attached texture changes
            GL11.glDrawBuffer(GL11.GL_NONE); // depth-only framebuffer
            GL11.glReadBuffer(GL11.GL_NONE);
            // With no colour buffers, completeness depends only on the depth attachment.
            testComplete = GL30.glCheckFramebufferStatus(GL30.GL_FRAMEBUFFER) == GL30.GL_FRAMEBUFFER_COMPLETE;
            testTexture = texture;
        }
        if (!testComplete) {
            Minecraft.getInstance().getMainRenderTarget().bindWrite(false); // restore the main target
            return false;
        }
        return true;
    }
    
    /**
     * Forgets the snapshots of the given layer.
     */
    public static void clear(int layer) {
        // The shared capture buffers are kept for reuse; only their layer tags are reset.
        if (layer < preTranslucent.length) {
            preTranslucent[layer] = 0;
        }
        if (beforeHandLayer == layer) {
            beforeHandLayer = -1;
        }
        if (afterEntitiesLayer == layer) {
            afterEntitiesLayer = -1;
        }
    }
    
    public static void clearAll() {
        // Keeps the array length and the allocated buffers, and also drops any pending
        // entity-flush request.
        Arrays.fill(preTranslucent, 0);
        beforeHandLayer = -1;
        awaitingEntityFlush = -1;
        afterEntitiesLayer = -1;
    }
}
