/*
 * Wraps LegCollision.solidAt so IPPortalTerrain.atPoint decides where the point is really tested.
 * It receives a callback that runs the unwrapped solid check with whatever level and point it
 * passes back.
 */
package velretix.imm_ptl.core.compat.mixin_sable;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.letitwalk.walker.LegCollision;

import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;

import velretix.imm_ptl.core.compat.sable_integration.IPPortalTerrain;

// Makes LegCollision's solidAt query resolve terrain through portals.
@Mixin(value = LegCollision.class, remap = false)
public class MixinLegCollision_Portals {
    /**
     * With require = 0, the mod still loads when solidAt is absent, and the wrapper simply does
     * not apply.
     */
    @WrapMethod(method = "solidAt", require = 0)
    private static boolean ip_solidThroughPortals(Level level, Vec3 p, Operation<Boolean> original) {
        return IPPortalTerrain.atPoint(level, p, (in, q) -> original.call(in, q));
    }
}
