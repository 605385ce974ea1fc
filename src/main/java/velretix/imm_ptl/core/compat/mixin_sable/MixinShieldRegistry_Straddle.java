/*
 * After Shield Generators updates a shield, IPStraddleShields mirrors it through the straddle
 * sessions of the ship holding its generator.
 */
package velretix.imm_ptl.core.compat.mixin_sable;

import com.anton.shieldgenerators.ShieldRegistry;

import dev.ryanhcode.sable.companion.math.Pose3dc;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.AABB;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import velretix.imm_ptl.core.compat.sable_straddle.IPStraddleShields;

/**
 * Injects at the end of ShieldRegistry's static update, so each shield update that returns
 * normally is passed on to IPStraddleShields.afterUpdate after the registry's own work, with the
 * same level, generator position, bounds, panel and triangle lists, pose and strength.
 */
@Mixin(value = ShieldRegistry.class, remap = false)
public class MixinShieldRegistry_Straddle {
    @Inject(method = "update", at = @At("TAIL"))
    private static void ip_afterUpdate(ServerLevel level, BlockPos pos, AABB bounds, AABB rayBounds, List<?> panels,
                                       List<?> triangles, Pose3dc pose, long tick, double strength, CallbackInfo ci) {
        // The tick argument is dropped; only the other values reach IPStraddleShields.
        IPStraddleShields.afterUpdate(level, pos, bounds, rayBounds, panels, triangles, pose, strength);
    }
}
