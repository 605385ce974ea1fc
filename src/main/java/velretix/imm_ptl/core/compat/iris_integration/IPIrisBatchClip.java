/*
 * Wraps Iris's deferred entity flushes so that, inside a portal pass, they draw with the pass's
 * clip plane, mirror face culling and the entity-rendering flag set, and then puts those globals
 * back. The depth counter makes nested flushes run untouched, so only the outermost flush sets and
 * restores state.
 */
package velretix.imm_ptl.core.compat.iris_integration;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.logging.LogUtils;

import org.joml.Matrix4f;
import org.slf4j.Logger;

import velretix.imm_ptl.core.render.CrossPortalEntityRenderer;
import velretix.imm_ptl.core.render.FrontClipping;
import velretix.imm_ptl.core.render.MyRenderHelper;
import velretix.imm_ptl.core.render.context_management.PortalRendering;

/**
 * Keeps a portal pass's front-clip while Iris batches entities/block entities, so deferred flushes aren't drawn on the portal surface.
 */
public final class IPIrisBatchClip {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Number of flushes currently running through aroundFlush; above zero, an outer call has
     * already set up the state.
     */
    private static int depth;
    private static boolean logged;

    private IPIrisBatchClip() {}

    /**
     * Wraps one of Iris's deferred entity flushes.
     */
    public static void aroundFlush(Runnable flush) {
        // Outside portal rendering, or when nested, the flush runs as it is but still counts in
        // depth so the counter stays balanced.
        if (depth > 0 || !PortalRendering.isRendering()) {
            depth++;
            try {
                flush.run();
            } finally {
                depth--;
            }
            return;
        }
        boolean wasRenderingEntities = CrossPortalEntityRenderer.isRenderingEntityNormally;
        // Saved so that clipping is turned off afterwards only if it was off before; if it was
        // already on, the plane set below stays in place.
        boolean wasClipping = FrontClipping.isClippingEnabled;
        boolean mirrored = PortalRendering.isRenderingOddNumberOfMirrors();
        depth++;
        try {
            // mirrors invert winding; batched quads must match the wrapped render types' culling
            if (mirrored) {
                MyRenderHelper.applyMirrorFaceCulling();
            }
            CrossPortalEntityRenderer.isRenderingEntityNormally = true;
            // The model-view matrix is copied, so later changes to RenderSystem's matrix don't
            // move the clip plane.
            FrontClipping.setupInnerClipping(
                PortalRendering.getActiveClippingPlane(),
                new Matrix4f(RenderSystem.getModelViewMatrix()),
                0
            );
            if (!logged) {
                logged = true;
                LOGGER.debug("[IPIrisBatchClip] clipping Iris's deferred entity flush in a portal pass (clip plane enabled: {})", FrontClipping.isClippingEnabled);
            }
            flush.run();
        } finally {
            depth--;
            // Culling is recovered only when it was switched for mirrors above, keeping the pair
            // balanced.
            if (mirrored) {
                MyRenderHelper.recoverFaceCulling();
            }
            CrossPortalEntityRenderer.isRenderingEntityNormally = wasRenderingEntities;
            if (!wasClipping) {
                FrontClipping.disableClipping();
            }
        }
    }
}
