/*
 * Routes the offsets passed to animateBelt and animateHalfBelt through
 * IPElevatorPortalsClient.beltOffset. After animateMagnet, it sets the magnet's visibility from
 * magnetPastPlane. Both checks use the pulley block entity taken from this visual through
 * IPBlockEntityVisualAccessor.
 */
package velretix.imm_ptl.core.compat.mixin_create;

import com.simibubi.create.content.contraptions.elevator.ElevatorPulleyBlockEntity;
import com.simibubi.create.content.contraptions.elevator.ElevatorPulleyVisual;

import dev.engine_room.flywheel.lib.instance.TransformedInstance;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import velretix.imm_ptl.core.compat.create_integration.IPElevatorPortalsClient;

// Client side of the shaft: adjusts the belt offsets and hides the magnet once it has
// passed a portal plane.
@Mixin(value = ElevatorPulleyVisual.class, remap = false)
public class MixinElevatorPulleyVisual_Portals {
	@Shadow
	@Final
	private TransformedInstance magnet;
	
	/**
	 * The block entity comes from the accessor interface on this visual; the cast through Object
	 * lets the mixin class be treated as that interface and the result as a pulley.
	 */
	@Unique
	private ElevatorPulleyBlockEntity ip$pulley() {
		return (ElevatorPulleyBlockEntity) (Object) ((IPBlockEntityVisualAccessor) this).ip_getBlockEntity();
	}
	
	@ModifyArg(method = "animate", at = @At(value = "INVOKE", target = "Lcom/simibubi/create/content/contraptions/elevator/ElevatorPulleyVisual;animateBelt(F)V"))
	private float ip$beltToPlane(float offset) {
		return IPElevatorPortalsClient.beltOffset(ip$pulley(), offset);
	}
	
	/**
	 * The half belt gets the same mapping as the full belt, so both segments stop at the same
	 * point.
	 */
	@ModifyArg(method = "animate", at = @At(value = "INVOKE", target = "Lcom/simibubi/create/content/contraptions/elevator/ElevatorPulleyVisual;animateHalfBelt(F)V"))
	private float ip$halfBeltToPlane(float offset) {
		return IPElevatorPortalsClient.beltOffset(ip$pulley(), offset);
	}
	
	/**
	 * Runs at TAIL so this visibility overrides whatever animateMagnet set. Visibility is set back
	 * to true on every call while the magnet is not past the plane.
	 */
	@Inject(method = "animateMagnet", at = @At("TAIL"))
	private void ip$hideMagnetPastPlane(float offset, CallbackInfo ci) {
		magnet.setVisible(!IPElevatorPortalsClient.magnetPastPlane(ip$pulley(), offset));
	}
}
