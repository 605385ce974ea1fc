/*
 * The clip planes of portal passes: the plane that cuts away what lies in front of the portal's
 * destination (kept side positive), as an equation a*x + b*y + c*z + d >= 0 over camera-relative
 * world coordinates, and the terrain's eye-space equations. It keeps the equations and the switch
 * that shaders read; it sets no GL state itself.
 */
package velretix.imm_ptl.core.render;

import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Vector4f;

import velretix.imm_ptl.core.CHelper;
import velretix.q_misc_util.my_util.Plane;

public final class FrontClipping {
    public static boolean isClippingEnabled = false;
    /** {a, b, c, d} over camera-relative world coordinates. */
    @Nullable
    private static double[] activeClipPlaneEquationBeforeModelView;
    /** The terrain's eye-space equation and the second (outer) one. */
    @Nullable
    private static double[] terrainClipEquation;
    @Nullable
    private static double[] outerTerrainClipEquation;

    private FrontClipping() {
    }

    /** Turns clipping on at the plane, pushed out along its normal by the offset; off without a plane. */
    public static void setupInnerClipping(@Nullable Plane plane, Matrix4f modelView, double offset) {
        if (plane == null) {
            disableClipping();
            return;
        }
        Vec3 normal = plane.normal();
        Plane shifted = new Plane(plane.pos().add(normal.scale(offset)), normal);
        activeClipPlaneEquationBeforeModelView = cameraRelativeEquation(shifted);
        terrainClipEquation = eyeSpaceEquation(shifted, modelView);
        isClippingEnabled = true;
    }

    public static void disableClipping() {
        isClippingEnabled = false;
        activeClipPlaneEquationBeforeModelView = null;
        terrainClipEquation = null;
    }

    @Nullable
    public static double[] getActiveClipPlaneEquationBeforeModelView() {
        return isClippingEnabled ? activeClipPlaneEquationBeforeModelView : null;
    }

    /** The plane's equation over positions relative to the current camera. */
    public static double[] cameraRelativeEquation(Plane worldPlane) {
        Vec3 normal = worldPlane.normal();
        Vec3 pos = worldPlane.pos().subtract(CHelper.getCurrentCameraPos());
        return new double[] {normal.x, normal.y, normal.z, -normal.dot(pos)};
    }

    /** The plane's equation over eye-space positions of the given view. */
    public static double[] eyeSpaceEquation(Plane worldPlane, Matrix4f view) {
        double[] relative = cameraRelativeEquation(worldPlane);
        // A plane transforms by the inverse transpose of the point transform.
        Vector4f eq = new Vector4f((float) relative[0], (float) relative[1], (float) relative[2], (float) relative[3]);
        new Matrix4f(view).invert().transpose().transform(eq);
        return new double[] {eq.x, eq.y, eq.z, eq.w};
    }

    /** Sets the clip equation (null turns clipping off) and returns the one before. */
    @Nullable
    public static double[] swapClipEquationBeforeModelView(@Nullable double[] equation) {
        double[] previous = getActiveClipPlaneEquationBeforeModelView();
        activeClipPlaneEquationBeforeModelView = equation;
        isClippingEnabled = equation != null;
        return previous;
    }

    public static double[] swapTerrainClipEquation(double[] equation) {
        double[] previous = terrainClipEquation;
        terrainClipEquation = equation;
        return previous;
    }

    @Nullable
    public static double[] getTerrainClipEquation() {
        return terrainClipEquation;
    }

    public static void setOuterTerrainClipEquation(@Nullable double[] equation) {
        outerTerrainClipEquation = equation;
    }

    @Nullable
    public static double[] getOuterTerrainClipEquation() {
        return outerTerrainClipEquation;
    }

    /** Turns clipping off for a while; returns whether it was on. */
    public static boolean suspendClipping() {
        boolean wasOn = isClippingEnabled;
        isClippingEnabled = false;
        return wasOn;
    }

    public static void resumeClipping(boolean wasOn) {
        isClippingEnabled = wasOn;
    }
}
