/*
 * Brackets each tickOnSubLevel call with IPWalkerTerrain.begin and end, so whatever begin sets up
 * lasts for exactly one tick.
 */
package velretix.imm_ptl.core.compat.mixin_sable;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.letitwalk.content.WalkerCoreBlockEntity;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import org.spongepowered.asm.mixin.Mixin;

import velretix.imm_ptl.core.compat.sable_integration.IPWalkerTerrain;

// Each tick on a sub-level runs between IPWalkerTerrain.begin and end, which are
// always paired even if the tick throws.
@Mixin(value = WalkerCoreBlockEntity.class, remap = false)
public class MixinWalkerCoreBlockEntity_Portals {
    @WrapMethod(method = "tickOnSubLevel", require = 0)
    private void ip_tickAtPortals(ServerSubLevel hull, Operation<Void> original) {
        WalkerCoreBlockEntity core = (WalkerCoreBlockEntity) (Object) this;
        // begin runs before the try, so if begin throws, end is not called and the tick does not
        // run.
        IPWalkerTerrain.begin(core, hull);
        try {
            original.call(hull);
        }
        finally {
            // Placing end in finally means a tick that throws still reaches end before the
            // exception propagates.
            IPWalkerTerrain.end();
        }
    }
}
