/*
 * Implements IEShader on ShaderInstance through shadowed fields. The constructor hook passes the
 * shader's name and its live uniforms map to ShaderCodeTransformation. The two methods then read
 * the uniforms through getUniform and the samplers map.
 */
package velretix.imm_ptl.core.mixin.client.render;

import com.mojang.blaze3d.shaders.Uniform;

import java.util.Map;

import net.minecraft.client.renderer.ShaderInstance;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import velretix.imm_ptl.core.ducks.IEShader;
import velretix.imm_ptl.core.render.ShaderCodeTransformation;

/**
 * A shader's portal clip-plane uniform and its samplers' texture units, in the order they are bound;
 * a shader being made gets the uniforms the shader code transformation declares in it.
 */
@Mixin(ShaderInstance.class)
public abstract class MixinShaderInstance_IEShader implements IEShader {
    @Shadow
    @Final
    private Map<String, Object> samplers;

    @Shadow
    @Final
    private Map<String, Uniform> uniforms;

    @Shadow
    @Nullable
    public abstract Uniform getUniform(String uniform);

    /**
     * Targets only the constructor that takes a String. RETURN means it runs after that
     * constructor has set the fields.
     */
    @Inject(method = "<init>(Ljava/lang/String;)V", at = @At("RETURN"))
    private void ip_declareTransformedUniforms(String name, CallbackInfo ci) {
        ShaderCodeTransformation.declareUniforms(name, uniforms);
    }

    @Override
    @Nullable
    public Uniform ip_getClippingEquationUniform() {
        // Null when the shader has no uniform by this name, so callers check before setting it.
        return getUniform("iportal_ClippingEquation");
    }

    /**
     * The unit is the sampler's index in the map's iteration order, counted from 0. With keys
     * Sampler0, Sampler2, DiffuseSampler, asking for DiffuseSampler returns 2. equals makes the
     * match case-sensitive, and a name that is not present gives -1.
     */
    @Override
    public int ip_samplerUnit(String samplerName) {
        int unit = 0;
        for (String name : samplers.keySet()) {
            if (name.equals(samplerName)) {
                return unit;
            }
            unit++;
        }
        return -1;
    }
}
