/*
 * Caps the search distance that Sodium's RenderSectionManager reports, passing each result of
 * getSearchDistance through IPPortalViewDistance.capSearchDistance before Sodium uses it.
 */
package velretix.imm_ptl.core.compat.mixin.sodium;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import net.caffeinemc.mods.sodium.client.render.chunk.RenderSectionManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

import velretix.imm_ptl.core.render.IPPortalViewDistance;

@Mixin(value = RenderSectionManager.class, remap = false)
public class MixinSodiumRenderSectionManager_PortalViewDistance {
    /**
     * The RETURN point matches every return in getSearchDistance, so no path escapes the cap.
     */
    @ModifyReturnValue(
        method = "getSearchDistance",
        at = @At("RETURN")
    )
    private float ip_capAtPortalViewDistance(float distance) {
        return IPPortalViewDistance.capSearchDistance(distance);
    }
}
