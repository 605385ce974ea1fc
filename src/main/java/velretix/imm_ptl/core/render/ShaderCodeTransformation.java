/*
 * Plain stand-in for the portal renderer's transformation of shader code (see README): there is no
 * shader code to change, so it gives each shader it would transform the uniforms the
 * transformation declares in it, the portal clip plane and, in the terrain shaders, the ship clip
 * plane; MixinShaderInstance_IEShader joins it where a shader is made.
 */
package velretix.imm_ptl.core.render;

import com.mojang.blaze3d.shaders.Uniform;

import java.util.List;
import java.util.Map;

public final class ShaderCodeTransformation {
    private static final List<String> TERRAIN = List.of(
        "rendertype_solid", "rendertype_cutout_mipped", "rendertype_cutout", "rendertype_translucent");

    private ShaderCodeTransformation() {
    }

    public static void init() {
    }

    /** Adds to the uniforms of the shader made under that name those the transformation declares in it. */
    public static void declareUniforms(String shaderName, Map<String, Uniform> uniforms) {
        if (TERRAIN.contains(shaderName.substring(shaderName.indexOf(':') + 1))) {
            uniforms.putIfAbsent("iportal_ClippingEquation", new Uniform());
            uniforms.putIfAbsent("ipa_ShipClipEquation", new Uniform());
        }
    }
}
