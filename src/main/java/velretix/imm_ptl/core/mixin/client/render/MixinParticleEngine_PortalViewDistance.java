/*
 * Wraps the frustum test inside ParticleEngine.render. A box now counts as visible only when it is
 * inside the frustum and also not past the portal view cut.
 */
package velretix.imm_ptl.core.mixin.client.render;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.world.phys.AABB;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

import velretix.imm_ptl.core.render.IPPortalViewDistance;

/** Leaves out of a portal view the particles past its view distance cut. */
@Mixin(ParticleEngine.class)
public class MixinParticleEngine_PortalViewDistance {
    @WrapOperation(
        method = "render",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/culling/Frustum;isVisible(Lnet/minecraft/world/phys/AABB;)Z")
    )
    private boolean ip_cullParticlePastCut(Frustum frustum, AABB box, Operation<Boolean> original) {
        // && short-circuits, so isParticlePastCut is asked only about boxes the frustum already
        // accepts. A particle that fails either test gets false, just as if the frustum had
        // rejected it.
        return original.call(frustum, box) && !IPPortalViewDistance.isParticlePastCut(box);
    }
}
