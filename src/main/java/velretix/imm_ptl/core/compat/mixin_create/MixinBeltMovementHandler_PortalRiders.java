/*
 * Makes shouldIgnoreBlocking return true whenever the other entity is a Portal, ending the method
 * early. For any other entity, Create's own blocking logic runs unchanged.
 */
package velretix.imm_ptl.core.compat.mixin_create;

import com.simibubi.create.content.kinetics.belt.transport.BeltMovementHandler;

import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import velretix.imm_ptl.core.portal.Portal;

/// Portals never block entities moved by belts.
@Mixin(value = BeltMovementHandler.class, remap = false)
public abstract class MixinBeltMovementHandler_PortalRiders {
    @Inject(
        method = "shouldIgnoreBlocking",
        at = @At("HEAD"),
        cancellable = true
    )
    private static void ip$portalsNeverBlock(
        Entity me, Entity other, CallbackInfoReturnable<Boolean> cir
    ) {
        if (other instanceof Portal) {
            cir.setReturnValue(true);
        }
    }
}
