/*
 * Plain stand-in for the portal renderer's transformation of shader code (adding the portal clip
 * plane) (see README): nothing is drawn, so init has no shaders to change.
 */
package velretix.imm_ptl.core.render;

public final class ShaderCodeTransformation {
    private ShaderCodeTransformation() {
    }

    public static void init() {
    }
}
