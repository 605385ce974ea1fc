/*
 * Calls IPShipPortalPocketCases.onBecomingHeldBuild on a ship at the start of the targeted adopt
 * and close methods, so it runs before either method works on the ship.
 */
package velretix.imm_ptl.core.compat.mixin_sable;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import net.minecraft.nbt.CompoundTag;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import velretix.imm_ptl.core.compat.ship_portals.IPShipPortalPocketCases;

@Mixin(targets = "com.misterblusky9.pym.api.Detached", remap = false)
public class MixinPymDetached_ShatterPortals {
    
    @Inject(method = "adopt", at = @At("HEAD"), require = 0)
    private static void ip_shatterPortalsBeforeAdopting(
        ServerSubLevel ship, CallbackInfoReturnable<ServerSubLevel> cir
    ) {
        // On adopt, a ship that is already removed is skipped. Close has no such check and always
        // makes the call.
        if (!ship.isRemoved()) {
            IPShipPortalPocketCases.onBecomingHeldBuild(ship);
        }
    }
    
    @Inject(method = "close", at = @At("HEAD"), require = 0)
    private static void ip_shatterPortalsBeforeClosing(
        ServerSubLevel ship, CallbackInfoReturnable<CompoundTag> cir
    ) {
        IPShipPortalPocketCases.onBecomingHeldBuild(ship);
    }
}
