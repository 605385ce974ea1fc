/*
 * Takes the rendering portal's near corners, maps them to where they appear on the far side, and
 * projects them through the given view-projection. The screen-space bounding rectangle of those
 * points is then found. The matrix is returned with a clip-space crop that stretches that
 * rectangle over the whole NDC square, so anything outside the portal's apparent area falls
 * outside the shadow culler's frustum. Passes where the corners can't be bounded return the input
 * matrix unchanged.
 */
package velretix.imm_ptl.core.compat.iris_integration;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector4f;

import velretix.imm_ptl.core.CHelper;
import velretix.imm_ptl.core.portal.Portal;
import velretix.imm_ptl.core.portal.shape.RectangularPortalShape;
import velretix.imm_ptl.core.render.FrustumCuller;
import velretix.imm_ptl.core.render.context_management.PortalRendering;

/**
 * Narrows the view-projection used for Iris's shadow culling in a portal pass to the portal's screen bounds.
 */
public final class IPIrisShadowCull {
    /**
     * Public switch; while false, cropToPortal always returns its input.
     */
    public static boolean enabled = true;
    /**
     * Margin added to each NDC bound.
     */
    private static final float MARGIN = 0.02f;
    /**
     * Below this a corner is behind the camera and NDC bounds won't do.
     */
    private static final float MIN_W = 0.05f;

    private IPIrisShadowCull() {
    }

    /**
     * The view-projection the shadow culler should use: the portal's NDC bounds scaled into the full frustum.
     * Portal passes that can't be bounded return the matrix unchanged.
     */
    public static Matrix4f cropToPortal(Matrix4f viewProjection) {
        if (!enabled || !PortalRendering.isRendering()) {
            return viewProjection;
        }
        Portal portal = PortalRendering.getRenderingPortal();
        if (portal.isFuseView()) {
            return viewProjection;
        }
        Vec3 camera = CHelper.getCurrentCameraPos();
        Vector4f clip = new Vector4f();
        float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE;
        float maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
        for (Vec3 near : nearCorners(portal)) {
            // Each corner is moved through the portal to its far-side position, then made relative
            // to the camera before projecting.
            Vec3 far = portal.transformPoint(near);
            clip.set(
                (float) (far.x - camera.x), (float) (far.y - camera.y),
                (float) (far.z - camera.z), 1f
            );
            viewProjection.transform(clip);
            // A corner behind or very near the camera makes the division by w unreliable, so the
            // whole crop is abandoned.
            if (clip.w < MIN_W) {
                return viewProjection;
            }
            float x = clip.x / clip.w, y = clip.y / clip.w;
            minX = Math.min(minX, x);
            minY = Math.min(minY, y);
            maxX = Math.max(maxX, x);
            maxY = Math.max(maxY, y);
        }
        // Bounds are widened by MARGIN and clamped to the NDC square; for example, raw x from -0.3
        // to 0.5 becomes -0.32 to 0.52.
        minX = Math.max(-1f, minX - MARGIN);
        minY = Math.max(-1f, minY - MARGIN);
        maxX = Math.min(1f, maxX + MARGIN);
        maxY = Math.min(1f, maxY + MARGIN);
        if (minX <= -1f && minY <= -1f && maxX >= 1f && maxY >= 1f) {
            return viewProjection; // the portal fills the frustum: nothing to gain
        }
        // The 1e-3 floor keeps the scale finite when the portal projects to a line or a point.
        float halfX = Math.max((maxX - minX) / 2f, 1e-3f);
        float halfY = Math.max((maxY - minY) / 2f, 1e-3f);
        float centreX = (minX + maxX) / 2f, centreY = (minY + maxY) / 2f;
        // Example: x bounds -0.32 to 0.52 give a centre of 0.1 and a half-width of 0.42, so x
        // becomes (x - 0.1) / 0.42, taking -0.32 to -1 and 0.52 to 1.
        Matrix4f crop = new Matrix4f()
            .translation(-centreX / halfX, -centreY / halfY, 0)
            .scale(1 / halfX, 1 / halfY, 1);
        // Applies the crop after the view-projection, in clip space
        return viewProjection.mulLocal(crop);
    }

    /**
     * The portal's near-side corners for bounding its apparent position. Rectangles are exact; other shapes fall back to the thin bounding box, which is conservative.
     */
    private static Vec3[] nearCorners(Portal portal) {
        // Rectangular portals use the four vertices of their this-side state.
        if (portal.getPortalShape() instanceof RectangularPortalShape) {
            return FrustumCuller.getRectPortalFourVerticesCounterClockwise(portal.getThisSideState());
        }
        AABB box = portal.getThinBoundingBox();
        Vec3[] corners = new Vec3[8];
        // Bits 0, 1 and 2 of i pick min or max on x, y and z, giving all eight box corners; for
        // example, i = 5 gives (maxX, minY, maxZ).
        for (int i = 0; i < 8; i++) {
            corners[i] = new Vec3(
                (i & 1) == 0 ? box.minX : box.maxX,
                (i & 2) == 0 ? box.minY : box.maxY,
                (i & 4) == 0 ? box.minZ : box.maxZ
            );
        }
        return corners;
    }
}
