/*
 * Applies to every entity, but only those implementing IPElevatorFarCopy with non-null far info
 * are affected: shouldBeSaved returns false before the vanilla logic runs.
 */
package velretix.imm_ptl.core.compat.mixin_create;

import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import velretix.imm_ptl.core.compat.create_integration.IPElevatorFarCopy;

// A far copy of an elevator is never saved with its chunk.
@Mixin(Entity.class)
public class MixinEntity_ElevatorFarCopy {
    @Inject(method = "shouldBeSaved", at = @At("HEAD"), cancellable = true)
    private void ip$neverSaveFarCopy(CallbackInfoReturnable<Boolean> cir) {
        // Entities without far info fall through to the normal save check.
        if (this instanceof IPElevatorFarCopy far && far.ip$farInfo() != null) {
            cir.setReturnValue(false);
        }
    }
}
