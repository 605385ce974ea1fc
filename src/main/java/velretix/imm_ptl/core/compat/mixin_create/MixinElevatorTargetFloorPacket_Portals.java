/*
 * Passes the sender's level, the entity with the packet's id from that level, the target Y and the
 * sender to IPElevatorPortals.onTargetFloor; a true return cancels Create's handle.
 */
package velretix.imm_ptl.core.compat.mixin_create;

import com.simibubi.create.content.contraptions.elevator.ElevatorTargetFloorPacket;

import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import velretix.imm_ptl.core.compat.create_integration.IPElevatorPortals;

// Lets the portal logic handle a target floor request first; the original handling is
// skipped when it does.
@Mixin(value = ElevatorTargetFloorPacket.class, remap = false)
public abstract class MixinElevatorTargetFloorPacket_Portals {
	@Shadow
	public abstract int entityId();
	
	@Shadow
	public abstract int targetY();
	
	@Inject(method = "handle", at = @At("HEAD"), cancellable = true)
	private void ip$eitherColumn(ServerPlayer sender, CallbackInfo ci) {
		// The entity is looked up only in the sender's level, so it can be null when the elevator
		// is elsewhere; onTargetFloor receives that null as is.
		if (IPElevatorPortals.onTargetFloor(sender.serverLevel(), sender.serverLevel().getEntity(entityId()), targetY(), sender)) {
			ci.cancel();
		}
	}
}
