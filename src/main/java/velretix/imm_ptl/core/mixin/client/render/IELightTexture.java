/*
 * The accessor returns the texture's own NativeImage, so reads see whatever the lightmap last
 * wrote.
 */
package velretix.imm_ptl.core.mixin.client.render;

import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.client.renderer.LightTexture;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * The lightmap's pixels.
 */
@Mixin(LightTexture.class)
public interface IELightTexture {
    @Accessor("lightPixels")
    NativeImage ip_getLightPixels();
}
