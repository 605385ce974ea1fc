/*
 * What the core adds to every shader (implemented by MixinShaderInstance_IEShader): its portal
 * clip-plane uniform and the texture unit of a sampler.
 */
package velretix.imm_ptl.core.ducks;

import com.mojang.blaze3d.shaders.Uniform;

import org.jetbrains.annotations.Nullable;

public interface IEShader {
    /** The portal clip-plane uniform, or null when the shader has none. */
    @Nullable
    Uniform ip_getClippingEquationUniform();

    /** The texture unit the sampler is bound to, or -1 when the shader has no such sampler. */
    int ip_samplerUnit(String samplerName);
}
