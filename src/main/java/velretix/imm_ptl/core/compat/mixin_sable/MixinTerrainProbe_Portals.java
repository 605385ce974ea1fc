/*
 * Wraps TerrainProbe.cast so that IPPortalTerrain.alongRay traces a probe ray through portals.
 */
package velretix.imm_ptl.core.compat.mixin_sable;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.letitwalk.walker.TerrainProbe;
import dev.ryanhcode.sable.sublevel.SubLevel;

import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;

import velretix.imm_ptl.core.compat.sable_integration.IPPortalTerrain;

// Terrain probe casts continue through portals; hits are mapped back to the original side.
@SuppressWarnings("unused")
@Mixin(value = TerrainProbe.class, remap = false)
public class MixinTerrainProbe_Portals {
    @WrapMethod(method = "cast", require = 0)
    private static TerrainProbe.Ground ip_castThroughPortals(
        Level level, Vec3 from, Vec3 to, SubLevel hull, Operation<TerrainProbe.Ground> original
    ) {
        // alongRay gets two functions. The caster runs the original cast with the level and
        // endpoints it is given but always the same hull. The mapper turns a hit found past a
        // portal back into this side's point and normal, copying state and friction unchanged.
        return IPPortalTerrain.alongRay(level, from, to,
            (l, a, b) -> original.call(l, a, b, hull),
            (local, map) -> new TerrainProbe.Ground(map.unmapPoint(local.point()),
                map.unmapDirection(local.normal()), local.state(), local.friction()));
    }
}
