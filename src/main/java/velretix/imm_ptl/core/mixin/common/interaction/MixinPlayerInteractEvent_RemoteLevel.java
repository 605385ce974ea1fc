/*
 * Changes the level reported by NeoForge player-interaction events so that it is the level being
 * manipulated through a portal. A head injection on getLevel returns the world of
 * BlockManipulationServer's current redirect context for server players. For client-side players
 * it returns the level from BlockManipulationClient.switchedLevelFor. In every other case the
 * event's own level is kept.
 */
package velretix.imm_ptl.core.mixin.common.interaction;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import velretix.imm_ptl.core.block_manipulation.BlockManipulationClient;
import velretix.imm_ptl.core.block_manipulation.BlockManipulationServer;

@Mixin(value = PlayerInteractEvent.class, remap = false)
public class MixinPlayerInteractEvent_RemoteLevel {
    @Inject(method = "getLevel", at = @At("HEAD"), cancellable = true)
    private void ip_remoteLevel(CallbackInfoReturnable<Level> cir) {
        Player entity = ((PlayerEvent) (Object) this).getEntity();
        if (entity instanceof ServerPlayer) {
            BlockManipulationServer.Context context = BlockManipulationServer.REDIRECT_CONTEXT.get();
            // Without an active redirect context, the original getLevel runs unchanged.
            if (context != null) {
                cir.setReturnValue(context.world());
            }
        }
        else if (entity.level().isClientSide()) {
            Level clientRedirectWorld = BlockManipulationClient.switchedLevelFor(entity);
            // A null switched level leaves the event's normal level in place.
            if (clientRedirectWorld != null) {
                cir.setReturnValue(clientRedirectWorld);
            }
        }
    }
}
