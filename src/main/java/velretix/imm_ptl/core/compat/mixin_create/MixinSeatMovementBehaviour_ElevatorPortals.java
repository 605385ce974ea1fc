/*
 * Cancels the seat's visitNewPosition at its start when IPElevatorPortals reports the visited
 * position as past the plane for the contraption's entity. Otherwise the seat behaves as usual.
 */
package velretix.imm_ptl.core.compat.mixin_create;

import com.simibubi.create.content.contraptions.actors.seat.SeatMovementBehaviour;
import com.simibubi.create.content.contraptions.behaviour.MovementContext;

import net.minecraft.core.BlockPos;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import velretix.imm_ptl.core.compat.create_integration.IPElevatorPortals;

/**
 * Skips the seat's handling of a new position when that position lies past the portal plane
 * of the contraption, so riders are not ejected there.
 */
@Mixin(value = SeatMovementBehaviour.class, remap = false)
public class MixinSeatMovementBehaviour_ElevatorPortals {
	
	/**
	 * require = 1 makes mixin application fail if visitNewPosition is not found, unlike the
	 * optional injections elsewhere here.
	 */
	@Inject(
		method = "visitNewPosition",
		at = @At("HEAD"),
		cancellable = true,
		require = 1
	)
	private void ip$noEjectPastPlane(
		MovementContext context, BlockPos pos, CallbackInfo ci
	) {
		// A context without a contraption or without a contraption entity never cancels, so the
		// seat's own handling runs.
		if (context.contraption != null && context.contraption.entity != null &&
			IPElevatorPortals.isPastPlane(context.contraption.entity, pos)) {
			ci.cancel();
		}
	}
}
