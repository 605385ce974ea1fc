/*
 * Makes getContactPointMotion return Vec3.ZERO, skipping the stock computation, whenever the
 * entity's contraption is an ElevatorContraption whose arrived flag is set.
 */
package velretix.imm_ptl.core.compat.mixin_create;

import com.simibubi.create.content.contraptions.ControlledContraptionEntity;
import com.simibubi.create.content.contraptions.elevator.ElevatorContraption;

import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

// An elevator car that has arrived reports no contact-point motion.
@Mixin(value = ControlledContraptionEntity.class, remap = false)
public class MixinControlledContraptionEntity_ElevatorAtRest {
	@Inject(method = "getContactPointMotion", at = @At("HEAD"), cancellable = true)
	private void ip$arrivedCarIsAtRest(Vec3 globalContactPoint, CallbackInfoReturnable<Vec3> cir) {
		// Any other contraption, or an elevator that has not arrived, falls through to the
		// original method. cancellable is needed so that setReturnValue can end the call early.
		if (((ControlledContraptionEntity) (Object) this).getContraption()
			instanceof ElevatorContraption elevator && elevator.arrived) {
			cir.setReturnValue(Vec3.ZERO);
		}
	}
}
