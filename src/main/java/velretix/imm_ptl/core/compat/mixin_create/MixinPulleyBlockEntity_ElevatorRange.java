/*
 * Raises a pulley's extension range so its rope can reach the bottom of the last shaft in the
 * chain given by IPElevatorPulley. It only ever raises the original range and never lowers it.
 */
package velretix.imm_ptl.core.compat.mixin_create;

import com.simibubi.create.content.contraptions.pulley.PulleyBlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Extends a pulley's range down to the bottom of the last shaft in its chain.
 */
@Mixin(value = PulleyBlockEntity.class, remap = false)
public class MixinPulleyBlockEntity_ElevatorRange {

    @Inject(method = "getExtensionRange", at = @At("RETURN"), cancellable = true)
    private void ip$throughShaft(CallbackInfoReturnable<Integer> cir) {
        // Pulleys that do not also implement IPElevatorPulley keep the original range.
        if (!(this instanceof velretix.imm_ptl.core.compat.create_integration.IPElevatorPulley pulley)) {
            return;
        }
        var chain = pulley.ip$chain();
        if (chain.isEmpty()) {
            return;
        }
        // Only the last shaft is used; its bottomY sets the lowest point the rope must reach.
        velretix.imm_ptl.core.compat.create_integration.IPElevatorShaft shaft = chain.get(chain.size() - 1);
        int y = ((PulleyBlockEntity) (Object) this).getBlockPos().getY();
        // The range is the number of blocks strictly between the pulley and the shaft bottom,
        // capped by the configured maximum rope length. For example, a pulley at y 100 and a
        // bottom at y 40 give 59, which is then limited by the config value.
        int range = Math.min(
            com.simibubi.create.infrastructure.config.AllConfigs.server().kinetics.maxRopeLength.get(),
            y - 1 - shaft.bottomY()
        );
        // A shaft bottom at or above y - 1 gives a negative range, which is clamped to 0. The
        // original range wins whenever it is larger.
        cir.setReturnValue(Math.max(cir.getReturnValue(), Math.max(0, range)));
    }
}
