/*
 * Routes three WalkerClimb checks through IPPortalTerrain. The clip ray goes through alongRay, and
 * the open and loaded point checks go through atPoint, each still calling the original method for
 * the actual test.
 */
package velretix.imm_ptl.core.compat.mixin_sable;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.letitwalk.walker.WalkerClimb;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;

import velretix.imm_ptl.core.compat.sable_integration.IPPortalTerrain;

// clip follows rays through portals; open and loaded check the point on the
// other side of a portal.
@Mixin(value = WalkerClimb.class, remap = false)
public class MixinWalkerClimb_Portals {
    @WrapMethod(method = "clip", require = 0)
    private static BlockHitResult ip_clipThroughPortals(
        Level level, ServerSubLevel own, Vec3 from, Vec3 to, Operation<BlockHitResult> original
    ) {
        // The caster keeps the walker's own sub-level fixed and varies only the level and
        // endpoints; IPPortalTerrain.unmapHit maps a far-side hit back to this side.
        return IPPortalTerrain.alongRay(level, from, to,
            (l, a, b) -> original.call(l, own, a, b), IPPortalTerrain::unmapHit);
    }
    
    @WrapMethod(method = "open", require = 0)
    private static boolean ip_openThroughPortals(Level level, Vec3 pos, Operation<Boolean> original) {
        // original::call serves as the point check atPoint needs: it takes a level and a position
        // and returns the original answer.
        return IPPortalTerrain.atPoint(level, pos, original::call);
    }
    
    @WrapMethod(method = "loaded", require = 0)
    private static boolean ip_loadedThroughPortals(Level level, Vec3 pos, Operation<Boolean> original) {
        // Same routing as open, so both point checks handle positions across a portal the same
        // way.
        return IPPortalTerrain.atPoint(level, pos, original::call);
    }
}
