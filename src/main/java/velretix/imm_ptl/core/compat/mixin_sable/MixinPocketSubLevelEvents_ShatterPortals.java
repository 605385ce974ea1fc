/*
 * Calls IPShipPortalPocketCases.onPacking on a ship just before the targeted pocketing code turns
 * it into SubLevelData. The wrap is applied to the pocket and captureWelded methods of both
 * targeted classes, and is skipped wherever the toData call is absent.
 */
package velretix.imm_ptl.core.compat.mixin_sable;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.storage.serialization.SubLevelData;

import java.util.List;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

import velretix.imm_ptl.core.compat.ship_portals.IPShipPortalPocketCases;

@Mixin(targets = {
    "com.misterblusky9.pocket.pocket.PocketedSubLevelEvents",
    "com.misterblusky9.pocket.item.PocketCaseItem"
}, remap = false)
public class MixinPocketSubLevelEvents_ShatterPortals {
    
    @WrapOperation(
        method = {"pocket", "captureWelded"},
        at = @At(
            value = "INVOKE",
            target = "Ldev/ryanhcode/sable/sublevel/storage/serialization/SubLevelSerializer;" +
                "toData(Ldev/ryanhcode/sable/sublevel/ServerSubLevel;Ljava/util/List;)" +
                "Ldev/ryanhcode/sable/sublevel/storage/serialization/SubLevelData;"
        ),
        require = 0
    )
    private static SubLevelData ip_shatterPortalsBeforePacking(
        ServerSubLevel ship, List<?> dependencies, Operation<SubLevelData> original
    ) {
        // Runs before serialization so that whatever onPacking changes on the ship is already in
        // the data written. The host's dependencies list is passed through unchanged.
        IPShipPortalPocketCases.onPacking(ship);
        return original.call(ship, dependencies);
    }
}
