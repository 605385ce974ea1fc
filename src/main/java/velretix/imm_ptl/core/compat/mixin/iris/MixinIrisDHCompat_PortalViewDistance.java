/*
 * Replaces what DHCompat.getRenderDistance returns with the capped value. Every caller sees the
 * portal view distance limit, including ip_packFogDistance in the fog uniforms mixin.
 */
package velretix.imm_ptl.core.compat.mixin.iris;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import net.irisshaders.iris.compat.dh.DHCompat;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

import velretix.imm_ptl.core.render.IPPortalViewDistance;

/**
 * Caps the Distant Horizons render distance that Iris reports at the portal view distance.
 */
@Mixin(value = DHCompat.class, remap = false)
public class MixinIrisDHCompat_PortalViewDistance {
    
    @ModifyReturnValue(method = "getRenderDistance", at = @At("RETURN"))
    private static int ip_dhRenderDistanceAtPortalViewDistance(int blocks) {
        return IPPortalViewDistance.capDhRenderDistanceBlocks(blocks);
    }
}
