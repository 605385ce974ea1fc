package velretix.imm_ptl.core.mixin.client.render;

import com.mojang.blaze3d.shaders.Uniform;

import java.util.Map;

import net.minecraft.client.renderer.ShaderInstance;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

import velretix.imm_ptl.core.ducks.IEShader;

/** A shader's portal clip-plane uniform and its samplers' texture units, in the order they are bound. */
@Mixin(ShaderInstance.class)
public abstract class MixinShaderInstance_IEShader implements IEShader {
    @Shadow
    @Final
    private Map<String, Object> samplers;

    @Shadow
    @Nullable
    public abstract Uniform getUniform(String uniform);

    @Override
    @Nullable
    public Uniform ip_getClippingEquationUniform() {
        return getUniform("iportal_ClippingEquation");
    }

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
