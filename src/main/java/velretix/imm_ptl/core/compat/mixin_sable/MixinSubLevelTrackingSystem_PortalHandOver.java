/*
 * When Sable starts tracking a ship for a player who already holds it through a portal, the ship
 * is handed over from the portal sync (IPShipThroughPortalSync.handOverToSable) and not sent again
 * in full. The portal sync's own full sync, inside a force-redirect section, goes as it is.
 */
package velretix.imm_ptl.core.compat.mixin_sable;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.system.SubLevelTrackingSystem;

import net.minecraft.network.PacketSendListener;
import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import velretix.imm_ptl.core.compat.sable_integration.IPSablePortalSync;
import velretix.imm_ptl.core.compat.sable_integration.IPShipThroughPortalSync;

@Mixin(value = SubLevelTrackingSystem.class, remap = false)
public abstract class MixinSubLevelTrackingSystem_PortalHandOver {
    @Inject(method = "sendFullSync", at = @At("HEAD"), cancellable = true)
    private void ip_handOverFromPortalSync(ServerPlayer player, ServerSubLevel subLevel, PacketSendListener listener, CallbackInfo ci) {
        if (!IPSablePortalSync.isForceRedirect()
            && IPShipThroughPortalSync.handOverToSable(player, subLevel.getLevel(), subLevel)) {
            ci.cancel();
        }
    }
}
