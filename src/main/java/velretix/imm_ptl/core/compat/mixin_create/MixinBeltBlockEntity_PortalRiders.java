/*
 * Hooks the end of Create's BeltBlockEntity.tick and passes controller belts to
 * IPCreatePortalBeltRiders.carry.
 */
package velretix.imm_ptl.core.compat.mixin_create;

import com.simibubi.create.content.kinetics.belt.BeltBlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import velretix.imm_ptl.core.compat.create_integration.IPCreatePortalBeltRiders;

/**
 * After each tick of a non-virtual belt controller, carries the entities
 * on the belt through portals.
 */
@Mixin(value = BeltBlockEntity.class, remap = false)
public abstract class MixinBeltBlockEntity_PortalRiders {
    
    @Inject(method = "tick", at = @At("TAIL"))
    private void ip$carryThroughPortals(CallbackInfo ci) {
        BeltBlockEntity on = (BeltBlockEntity) (Object) this;
        // Only the controller belt calls carry, so each belt is handled once per tick; other
        // segments and virtual belts return early.
        if (!on.isController() || on.isVirtual()) {
            return;
        }
        IPCreatePortalBeltRiders.carry(on);
    }
}
