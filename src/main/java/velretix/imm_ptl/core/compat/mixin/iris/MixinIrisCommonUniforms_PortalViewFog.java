/*
 * Hooks the end of Iris's non-dynamic uniform setup, so every program set up there also carries
 * the two portal fog uniforms. Both are refreshed every frame through suppliers. Each supplier
 * reads the base distance from ip_packFogDistance and converts it with IPPortalViewDistance.
 */
package velretix.imm_ptl.core.compat.mixin.iris;

import net.irisshaders.iris.compat.dh.DHCompat;
import net.irisshaders.iris.gl.uniform.UniformHolder;
import net.irisshaders.iris.gl.uniform.UniformUpdateFrequency;
import net.irisshaders.iris.shaderpack.IdMap;
import net.irisshaders.iris.shaderpack.properties.PackDirectives;
import net.irisshaders.iris.uniforms.CommonUniforms;
import net.irisshaders.iris.uniforms.FrameUpdateNotifier;
import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import velretix.imm_ptl.core.render.IPPortalViewDistance;

/**
 * Adds the fog distance uniforms that the patched border fog reads. The patch itself is
 * {@link MixinIrisTransformPatcher_PortalViewFog}; the distances come from
 * {@link IPPortalViewDistance}.
 */
@Mixin(value = CommonUniforms.class, remap = false)
public class MixinIrisCommonUniforms_PortalViewFog {
    
    @Inject(method = "addNonDynamicUniforms", at = @At("RETURN"))
    private static void ip_addPortalFogUniforms(
        UniformHolder uniforms, IdMap idMap, PackDirectives directives, FrameUpdateNotifier updateNotifier,
        CallbackInfo ci
    ) {
        // Each supplier calls ip_packFogDistance on its own, so start and end are computed from a
        // fresh distance every frame.
        uniforms.uniform1f(UniformUpdateFrequency.PER_FRAME, "ipa_portalFogStart",
            () -> IPPortalViewDistance.packFogStart(ip_packFogDistance()));
        uniforms.uniform1f(UniformUpdateFrequency.PER_FRAME, "ipa_portalFogEnd",
            () -> IPPortalViewDistance.packFogEnd(ip_packFogDistance()));
    }
    
    @Unique
    private static double ip_packFogDistance() {
        // DHCompat.getRenderDistance is itself capped by MixinIrisDHCompat_PortalViewDistance.
        if (DHCompat.hasRenderingEnabled()) {
            return DHCompat.getRenderDistance();
        }
        // Effective render distance is in chunks, so 12 chunks gives 12 * 16 = 192 blocks before
        // the cap.
        return IPPortalViewDistance.capRenderDistanceBlocks(
            Minecraft.getInstance().options.getEffectiveRenderDistance() * 16);
    }
}
