/*
 * Suppresses the client interpolation snap for a ship while IPStraddleHandoffLatch reports a
 * handoff for it. A true result becomes false if the ship is on a borrowed timeline or has a
 * pending handoff. A false result is never changed.
 */
package velretix.imm_ptl.core.compat.mixin_sable;

import java.util.UUID;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import velretix.imm_ptl.core.compat.sable_straddle.client.IPStraddleHandoffLatch;

@Mixin(targets = "com.misterblusky9.pym.internal.scale.ScaleState", remap = false)
public class MixinPymScaleState_HandoffSnap {
    
    @Inject(method = "consumeClientInterpolationSnap", at = @At("RETURN"), cancellable = true, require = 0)
    private static void ip_noSnapOnHandoff(UUID ship, CallbackInfoReturnable<Boolean> cir) {
        if (cir.getReturnValueZ()
            && (IPStraddleHandoffLatch.onBorrowedTimeline(ship)
            || IPStraddleHandoffLatch.isPending(ship))) {
            cir.setReturnValue(false);
        }
    }
}
