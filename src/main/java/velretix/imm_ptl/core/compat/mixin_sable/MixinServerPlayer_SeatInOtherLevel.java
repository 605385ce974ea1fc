/*
 * A player who takes a seat that stands in another level (one reached through a portal or a
 * straddling ship) does not ride it from here: IPStraddleSeats.sitInOtherLevel moves them to the
 * seat's level and seats them there on the next server tick.
 */
package velretix.imm_ptl.core.compat.mixin_sable;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import velretix.imm_ptl.core.compat.sable_straddle.IPStraddleSeats;

@Mixin(ServerPlayer.class)
public abstract class MixinServerPlayer_SeatInOtherLevel {
    @Inject(method = "startRiding", at = @At("HEAD"), cancellable = true)
    private void ip_sitInOtherLevel(Entity vehicle, boolean force, CallbackInfoReturnable<Boolean> cir) {
        ServerPlayer player = (ServerPlayer) (Object) this;
        if (vehicle.level() != player.level()) {
            IPStraddleSeats.sitInOtherLevel(player, vehicle);
            cir.setReturnValue(false);
        }
    }
}
