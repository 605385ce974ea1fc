/*
 * Answers whether Pym is drawing a portrait view right now, and re-expresses a ship's clip plane
 * for that view. isDrawing() resolves Pym's static drawing() method on its first call and caches
 * the result, whether the lookup worked or not. equation() pulls a plane through a matrix built
 * from the inverse of the current model-view, a given view matrix and the ship's render
 * orientation.
 */
package velretix.imm_ptl.core.compat.sable_integration.client;

import com.mojang.blaze3d.systems.RenderSystem;

import dev.ryanhcode.sable.sublevel.ClientSubLevel;

import java.lang.reflect.Method;

import net.neoforged.fml.ModList;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector4f;

/**
 * Clip plane support for ships drawn in Pym's portrait views.
 *
 * <p>{@code Portrait.drawing()} is looked up once by reflection and invoked on every call.
 */
public final class IPPymPortraitClip {
    /**
     * Set before the lookup is tried, so a failed or skipped lookup is never retried and drawing
     * stays null.
     */
    private static boolean resolved;
    @Nullable
    private static Method drawing;

    private IPPymPortraitClip() {}

    /**
     * Returns false when Pym is not loaded, when the lookup failed, or when the call throws.
     */
    public static boolean isDrawing() {
        if (!resolved) {
            resolved = true;
            if (ModList.get().isLoaded("pym")) {
                try {
                    drawing = Class
                        .forName("com.misterblusky9.pym.api.client.Portrait", true, IPPymPortraitClip.class.getClassLoader())
                        .getMethod("drawing");
                }
                catch (final ReflectiveOperationException | LinkageError ignored) {
                    drawing = null;
                }
            }
        }
        if (drawing == null) {
            return false;
        }
        try {
            return (boolean) drawing.invoke(null);
        }
        catch (final ReflectiveOperationException ignored) {
            return false;
        }
    }

    /**
     * Transforms the plane's coefficients with the given model-view matrix and the ship's render orientation,
     * relative to the current model-view matrix.
     */
    public static double[] equation(
        final double[] shipViewEquation, final Matrix4f mybillboardViewMat, final ClientSubLevel shipIn
    ) {
        // The model-view matrix is copied first because JOML's invert() and mul() change the
        // matrix they are called on. Call the product M; transforming by its transpose gives e'
        // with e'·x = e·(Mx), so the plane e is pulled back through M.
        final Matrix4f shipViewToOurCamera = new Matrix4f(RenderSystem.getModelViewMatrix())
            .invert()
            .mul(mybillboardViewMat).rotate(new Quaternionf(shipIn.renderPose().orientation()));
        // Needs at least four coefficients; they are narrowed to float here and widened back on
        // return.
        final Vector4f equation = new Vector4f(
            (float) shipViewEquation[0], (float) shipViewEquation[1],
            (float) shipViewEquation[2], (float) shipViewEquation[3]
        );
        shipViewToOurCamera.transpose().transform(equation);
        return new double[]{equation.x(), equation.y(), equation.z(), equation.w()};
    }
}
