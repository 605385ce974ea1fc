/*
 * Screen rectangles {x, y, width, height} in the main frame buffer's pixels, for scissoring draws
 * to where something appears; null stands for the whole screen (unbounded), as when a corner lies
 * behind the camera.
 */
package velretix.imm_ptl.core.render;

import java.util.function.UnaryOperator;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.joml.Vector4f;

import velretix.imm_ptl.core.portal.Portal;

public final class IPScreenRect {
    private static final float MIN_W = 0.05f;

    private IPScreenRect() {
    }

    /** Where the portal's opening appears, seen from the camera on its destination side. */
    @Nullable
    public static int[] ofPortalView(Portal portal, Matrix4fc projection, Matrix4fc modelView, Vec3 camera) {
        return ofPoints(FrustumCuller.getRectPortalFourVerticesCounterClockwise(portal.getOtherSideState()),
            projection, modelView, camera);
    }

    /** Where the box appears once its corners are mapped. */
    @Nullable
    public static int[] of(AABB box, UnaryOperator<Vec3> map, Matrix4fc projection, Matrix4fc modelView, Vec3 camera) {
        Vec3[] corners = new Vec3[8];
        for (int i = 0; i < 8; i++) {
            corners[i] = map.apply(new Vec3(
                (i & 1) == 0 ? box.minX : box.maxX,
                (i & 2) == 0 ? box.minY : box.maxY,
                (i & 4) == 0 ? box.minZ : box.maxZ
            ));
        }
        return ofPoints(corners, projection, modelView, camera);
    }

    @Nullable
    private static int[] ofPoints(Vec3[] points, Matrix4fc projection, Matrix4fc modelView, Vec3 camera) {
        Matrix4f mvp = new Matrix4f(projection).mul(modelView);
        float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
        Vector4f clip = new Vector4f();
        for (Vec3 point : points) {
            clip.set((float) (point.x - camera.x), (float) (point.y - camera.y), (float) (point.z - camera.z), 1);
            mvp.transform(clip);
            if (clip.w < MIN_W) {
                return null;
            }
            minX = Math.min(minX, clip.x / clip.w);
            minY = Math.min(minY, clip.y / clip.w);
            maxX = Math.max(maxX, clip.x / clip.w);
            maxY = Math.max(maxY, clip.y / clip.w);
        }
        int width = Minecraft.getInstance().getMainRenderTarget().width;
        int height = Minecraft.getInstance().getMainRenderTarget().height;
        int x0 = (int) Math.floor((Math.max(-1, minX) + 1) / 2 * width);
        int y0 = (int) Math.floor((Math.max(-1, minY) + 1) / 2 * height);
        int x1 = (int) Math.ceil((Math.min(1, maxX) + 1) / 2 * width);
        int y1 = (int) Math.ceil((Math.min(1, maxY) + 1) / 2 * height);
        return new int[] {x0, y0, Math.max(0, x1 - x0), Math.max(0, y1 - y0)};
    }

    /** The overlap of two rectangles; null (unbounded) leaves the other. */
    @Nullable
    public static int[] intersect(@Nullable int[] a, @Nullable int[] b) {
        if (a == null) {
            return b;
        }
        if (b == null) {
            return a;
        }
        int x0 = Math.max(a[0], b[0]);
        int y0 = Math.max(a[1], b[1]);
        int x1 = Math.min(a[0] + a[2], b[0] + b[2]);
        int y1 = Math.min(a[1] + a[3], b[1] + b[3]);
        return new int[] {x0, y0, Math.max(0, x1 - x0), Math.max(0, y1 - y0)};
    }

    /** A rectangle with no area; false for null (unbounded). */
    public static boolean isEmpty(@Nullable int[] rect) {
        return rect != null && (rect[2] <= 0 || rect[3] <= 0);
    }
}
