/*
 * Forces shouldCullItem to return false while IPCreatePortalBeltsClient reports that it is
 * projecting. Items drawn for portal belts are then never culled, and outside projection the
 * original culling test runs.
 */
package velretix.imm_ptl.core.compat.mixin_create;

import com.simibubi.create.foundation.blockEntity.renderer.SafeBlockEntityRenderer;

import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Disables item culling while portal belts are being projected.
 */
@Mixin(value = SafeBlockEntityRenderer.class, remap = false)
public abstract class MixinSafeBlockEntityRenderer_PortalBelts {

    @Inject(method = "shouldCullItem", at = @At("HEAD"), cancellable = true)
    private void ip$notThroughPortals(
        Vec3 itemPos, net.minecraft.world.level.Level level, CallbackInfoReturnable<Boolean> cir
    ) {
        // The flag takes no item or level, so while it is set every item tested by any
        // SafeBlockEntityRenderer skips culling.
        if (velretix.imm_ptl.core.compat.create_integration.IPCreatePortalBeltsClient.isProjecting()) {
            cir.setReturnValue(false);
        }
    }
}
