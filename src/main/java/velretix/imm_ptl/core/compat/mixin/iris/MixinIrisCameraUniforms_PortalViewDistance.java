/*
 * Rewrites what CameraUniforms.getRenderDistanceInBlocks returns, so shader uniforms built from it
 * see the capped portal view distance. When IPPortalViewDistance reports no cut, the capped value
 * then goes to the Distant Horizons near clip helper, along with whether Distant Horizons
 * rendering is enabled.
 */
package velretix.imm_ptl.core.compat.mixin.iris;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import net.irisshaders.iris.compat.dh.DHCompat;
import net.irisshaders.iris.uniforms.CameraUniforms;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

import velretix.imm_ptl.core.compat.dh_integration.IPDhPortalNearClip;
import velretix.imm_ptl.core.render.IPPortalViewDistance;

@Mixin(value = CameraUniforms.class, remap = false)
public class MixinIrisCameraUniforms_PortalViewDistance {
    
    /**
     * Caps the render distance the shaders see at the portal view distance. Without a cut,
     * the Distant Horizons near clip decides the value instead.
     */
    @ModifyReturnValue(method = "getRenderDistanceInBlocks", at = @At("RETURN"))
    private static int ip_farAtPortalViewDistance(int blocks) {
        int result = IPPortalViewDistance.capRenderDistanceBlocks(blocks);
        if (!IPPortalViewDistance.hasCut()) {
            result = IPDhPortalNearClip.shaderFar(result, DHCompat.hasRenderingEnabled());
        }
        return result;
    }
}
