/*
 * Cancels ServerLevelPlot.addContraption at HEAD for any contraption that IPElevatorPortals
 * reports as a far copy.
 */
package velretix.imm_ptl.core.compat.mixin_sable;

import dev.ryanhcode.sable.api.sublevel.KinematicContraption;
import dev.ryanhcode.sable.sublevel.plot.ServerLevelPlot;

import net.neoforged.fml.ModList;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import velretix.imm_ptl.core.compat.create_integration.IPElevatorPortals;

// Far copies of elevator contraptions (see IPElevatorPortals) are not added to the plot.
@Mixin(value = ServerLevelPlot.class, remap = false)
public class MixinServerLevelPlot_ElevatorFarCopies {
    
    /**
     * Evaluated once at class load. Because the check short-circuits on it, IPElevatorPortals is
     * only consulted when the create mod is loaded.
     */
    @Unique
    private static final boolean ip_CREATE = ModList.get().isLoaded("create");
    
    /**
     * require = 1 makes mixin application fail if this injection point is not found, unlike the
     * optional injectors elsewhere.
     */
    @Inject(method = "addContraption", at = @At("HEAD"), cancellable = true, require = 1)
    private void ip_notTheFarCopy(KinematicContraption contraption, CallbackInfo ci) {
        if (ip_CREATE && IPElevatorPortals.isFarCopy(contraption)) {
            ci.cancel();
        }
    }
    
}
