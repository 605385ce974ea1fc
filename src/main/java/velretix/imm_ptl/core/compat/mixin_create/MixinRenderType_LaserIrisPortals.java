/*
 * Hooks the start of every RenderType.draw so that meshes of laser render types are handed to
 * IPLaserIrisPortals just before they are drawn.
 */
package velretix.imm_ptl.core.compat.mixin_create;

import com.mojang.blaze3d.vertex.MeshData;

import net.minecraft.client.renderer.RenderType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Records laser meshes before their render type draws them.
 */
@Mixin(RenderType.class)
public abstract class MixinRenderType_LaserIrisPortals {

    @Inject(method = "draw", at = @At("HEAD"))
    private void ip$recordLaser(MeshData meshData, CallbackInfo ci) {
        // isLaserType is tested on every draw of every render type; meshes of other types pass
        // through untouched.
        if (velretix.imm_ptl.core.compat.sable_integration.IPLaserIrisPortals.isLaserType((RenderType) (Object) this)) {
            velretix.imm_ptl.core.compat.sable_integration.IPLaserIrisPortals.beforeDraw(meshData);
        }
    }
}
