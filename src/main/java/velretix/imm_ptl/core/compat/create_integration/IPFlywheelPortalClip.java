/*
 * Rewrites Flywheel vertex shader text so every vertex writes two clip distances, and supplies the
 * plane the first one is compared against. patchVertexSource splices in a uniform declaration, the
 * straddle-clip declarations and the two gl_ClipDistance writes, then lets
 * IPFlywheelStraddleClip.patchMain edit main. activePlane is the per-draw feed, preferring the
 * far-half override set by IPFlywheelFarHalf over IP's own clip plane.
 */
package velretix.imm_ptl.core.compat.create_integration;

import com.mojang.logging.LogUtils;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

import velretix.imm_ptl.core.render.FrontClipping;
import velretix.imm_ptl.core.render.context_management.PortalRendering;

/**
 * Lets Flywheel programs drawn during a portal pass carry IP's clip plane.
 *
 * <p>The vertex program is patched to write {@code gl_ClipDistance[0]} against
 * {@link #UNIFORM}, comparing the vertex position relative to {@code flw_cameraPos}, and
 * {@code gl_ClipDistance[1]} against the ship clip plane of {@link IPFlywheelStraddleClip}.
 */
public final class IPFlywheelPortalClip {
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Spliced into the shader text by concatenation, so the declared uniform and the name looked
     * up at draw time are always the same string.
     */
    public static final String UNIFORM = "iportal_ClippingEquation";

    /** The clip distances are written right after this statement. */
    private static final String POSITION_LINE = "gl_Position = flw_viewProjection * flw_vertexPos;";

    /** Declarations are inserted before this. */
    private static final String MAIN_SIGNATURE = "void _flw_main(";

    /** A plane every vertex passes. */
    private static final float[] NO_CLIPPING = {0, 0, 0, 1};

    private static boolean logged;
    private static boolean failureLogged;
    private static boolean planeLogged;

    /** Used instead of the active plane while a far half is drawn. */
    static float @Nullable [] farHalfOverride;

    private IPFlywheelPortalClip() {
    }

    /**
     * Adds the clip uniforms and declarations before {@code _flw_main} and the clip
     * distances after the position line. Sources without both are returned unchanged.
     */
    public static CharSequence patchVertexSource(@Nullable CharSequence sourceChars) {
        if (sourceChars == null) {
            return null;
        }
        String source = sourceChars.toString();
        int main = source.indexOf(MAIN_SIGNATURE);
        int position = source.indexOf(POSITION_LINE);
        // The position line must come after _flw_main; a missing line gives -1, which is below any
        // found main. Only sources that contain main but lack the line are warned about; sources
        // without main pass silently.
        if (main < 0 || position < main) {
            if (main >= 0 && !failureLogged) {
                failureLogged = true;
                LOGGER.warn("[IPFlywheelClip] a vertex shader has no \"{}\": Flywheel changed,"
                    + " its parts are not clipped in portal views", POSITION_LINE);
            }
            return sourceChars;
        }
        // Distance is the camera-relative position dotted with the normal, plus w; for example,
        // with normal (0,0,1) and w -3, a vertex 5 units ahead gives 2 and is kept, while one 1
        // unit ahead gives -2 and is clipped.
        String clip = POSITION_LINE + "\n    gl_ClipDistance[0] = dot(flw_vertexPos.xyz - flw_cameraPos,"
            + " " + UNIFORM + ".xyz) + " + UNIFORM + ".w;"
            + "\n    gl_ClipDistance[1] = dot(flw_vertexPos.xyz, ipa_shipClip.xyz) + ipa_shipClip.w;";
        // Declarations go in front of _flw_main so they sit at global scope, ahead of the function
        // that reads them.
        String patched = source.substring(0, main)
            + "uniform vec4 " + UNIFORM + ";\n"
            + IPFlywheelStraddleClip.declarations(source) + "\n"
            + source.substring(main, position)
            + clip
            + source.substring(position + POSITION_LINE.length());
        // patchMain then adds the ipa_shipClip assignments that the second distance reads.
        patched = IPFlywheelStraddleClip.patchMain(patched);
        if (!logged) {
            logged = true;
            LOGGER.debug("[IPFlywheelPortalClip] patching Flywheel vertex programs with IP's"
                + " front clipping plane");
        }
        return patched;
    }

    /**
     * The plane a Flywheel program should clip against: the far-half override if set,
     * otherwise IP's active clip plane during a portal pass, or {@code null} for none.
     */
    public static float @Nullable [] activePlane() {
        // Read into a local once so the check and the return see the same array.
        float[] override = farHalfOverride;
        if (override != null) {
            return override;
        }
        if (PortalRendering.isRendering() && FrontClipping.isClippingEnabled) {
            double[] plane = FrontClipping.getActiveClipPlaneEquationBeforeModelView();
            // A missing plane, or one without exactly four terms, means no clipping.
            if (plane == null || plane.length != 4) {
                return null;
            }
            if (!planeLogged) {
                planeLogged = true;
                LOGGER.debug("[IPFlywheelPortalClip] feeding IP's clip plane to a Flywheel"
                    + " program in a portal pass");
            }
            // A fresh float copy is built on every call from IP's double-precision equation.
            return new float[]{(float) plane[0], (float) plane[1], (float) plane[2],
                (float) plane[3]};
        }
        return null;
    }

    /** A plane that clips nothing. */
    public static float[] noClipping() {
        // The same shared array is returned on every call, so callers must not write into it.
        return NO_CLIPPING;
    }
}
