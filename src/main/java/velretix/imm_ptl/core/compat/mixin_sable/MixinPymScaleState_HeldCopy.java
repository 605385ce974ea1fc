/*
 * Serves a latched scale for a ship before the host computes its own.
 * IPStraddleHandoffLatch.heldScale returns NaN when nothing is held, and then the host method runs
 * as usual.
 */
package velretix.imm_ptl.core.compat.mixin_sable;

import dev.ryanhcode.sable.sublevel.ClientSubLevel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import velretix.imm_ptl.core.compat.sable_straddle.client.IPStraddleHandoffLatch;

@Mixin(targets = "com.misterblusky9.pym.internal.scale.ScaleState", remap = false)
public class MixinPymScaleState_HeldCopy {
    
    @Inject(method = "getClientScale(Ldev/ryanhcode/sable/sublevel/ClientSubLevel;)D", at = @At("HEAD"), cancellable = true, require = 0)
    private static void ip_heldCopyScale(ClientSubLevel ship, CallbackInfoReturnable<Double> cir) {
        double held = IPStraddleHandoffLatch.heldScale(ship);
        
        // NaN is tested with isNaN because NaN never compares equal. A held value of 2.0, for
        // example, is returned as is and the host body is skipped.
        if (!Double.isNaN(held)) {
            cir.setReturnValue(held);
        }
    }
}
