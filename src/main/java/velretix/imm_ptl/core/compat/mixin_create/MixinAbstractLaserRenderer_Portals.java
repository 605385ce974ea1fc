/*
 * A laser drawn inside a portal's view is cut at that portal's plane. A laser's own beam is cut at
 * the first portal it meets: the renderer's pose is captured before
 * it draws (which also names the laser render type for the shader-pack redraw), and the beam is
 * built into a source clipped at the first leg's exit portal, flushed after.
 */
package velretix.imm_ptl.core.compat.mixin_create;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.blaze3d.vertex.PoseStack;

import dev.simulated_team.simulated.content.blocks.lasers.AbstractLaserBlockEntity;
import dev.simulated_team.simulated.content.blocks.lasers.AbstractLaserRenderer;

import net.minecraft.client.renderer.MultiBufferSource;

import org.joml.Vector4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import velretix.imm_ptl.core.compat.sable_integration.IPLaserPortalsClient;

@Mixin(value = AbstractLaserRenderer.class, remap = false)
public abstract class MixinAbstractLaserRenderer_Portals {
    @WrapMethod(method = "render")
    private void ip$clipInPortalPass(AbstractLaserBlockEntity blockEntity, float partialTick, PoseStack pose,
                                     MultiBufferSource buffers, int light, int overlay, Operation<Void> original) {
        IPLaserPortalsClient.renderClippedInPortalPass(blockEntity, pose, buffers,
            source -> original.call(blockEntity, partialTick, pose, source, light, overlay));
    }

    @Inject(method = "render", at = @At("HEAD"))
    private void ip$capturePose(AbstractLaserBlockEntity blockEntity, float partialTick, PoseStack pose,
                                MultiBufferSource buffers, int light, int overlay, CallbackInfo ci) {
        IPLaserPortalsClient.beforeRender(pose);
    }

    @WrapOperation(method = "render", at = @At(value = "INVOKE", target = "Ldev/simulated_team/simulated/content/blocks/lasers/AbstractLaserRenderer;createLaser(Lorg/joml/Vector4f;Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;FF)V"))
    private void ip$clipAtFirstPortal(AbstractLaserRenderer<?> renderer, Vector4f colors, PoseStack pose,
                                      MultiBufferSource buffers, float range, float length, Operation<Void> original,
                                      AbstractLaserBlockEntity blockEntity) {
        MultiBufferSource clipped = IPLaserPortalsClient.clipToFirstLeg(blockEntity, blockEntity.getLaser(), buffers);
        original.call(renderer, colors, pose, clipped, range, length);
        IPLaserPortalsClient.flush(clipped);
    }
}
