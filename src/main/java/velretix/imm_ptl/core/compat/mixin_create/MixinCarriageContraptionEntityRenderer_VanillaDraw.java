/*
 * Where Create draws a train carriage without a Flywheel backend: a copy that
 * IPCreateCarriageVanillaDraw.isSkipped names is not drawn; the rest is drawn through the buffers
 * from cutNear, which afterRender flushes when render returns. The bogeys drawn in render are the
 * copy's (beginBogey ... endBogey), and translateBogey turns each to the angle bogeyAngle gives,
 * the carriage's heading being the angle along the copy. Create's vanilla structure drawing reached
 * while a Flywheel backend is on is skipped (skipsVanillaStructure).
 */
package velretix.imm_ptl.core.compat.mixin_create;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.sugar.Local;
import com.mojang.blaze3d.vertex.PoseStack;
import com.simibubi.create.content.trains.entity.CarriageBogey;
import com.simibubi.create.content.trains.entity.CarriageContraptionEntity;
import com.simibubi.create.content.trains.entity.CarriageContraptionEntityRenderer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import velretix.imm_ptl.core.compat.create_integration.IPCreateCarriageCrossingClient;
import velretix.imm_ptl.core.compat.create_integration.IPCreateCarriageVanillaDraw;

@Mixin(value = CarriageContraptionEntityRenderer.class, remap = false)
public abstract class MixinCarriageContraptionEntityRenderer_VanillaDraw {
    @Inject(method = "shouldRender", at = @At("HEAD"), cancellable = true)
    private void ip$skip(CarriageContraptionEntity entity, Frustum frustum, double camX, double camY, double camZ,
                         CallbackInfoReturnable<Boolean> cir) {
        if (IPCreateCarriageVanillaDraw.isSkipped(entity)) {
            cir.setReturnValue(false);
        }
    }

    @ModifyVariable(method = "render", at = @At("HEAD"), argsOnly = true)
    private MultiBufferSource ip$cutNear(MultiBufferSource buffers, @Local(argsOnly = true) CarriageContraptionEntity entity) {
        IPCreateCarriageCrossingClient.beginBogey(entity);
        return IPCreateCarriageVanillaDraw.cutNear(entity, buffers);
    }

    @Inject(method = "render", at = @At("RETURN"))
    private void ip$flushCut(CallbackInfo ci) {
        IPCreateCarriageVanillaDraw.afterRender();
        IPCreateCarriageCrossingClient.endBogey();
    }

    @Inject(method = "renderStructure", at = @At("HEAD"), cancellable = true)
    private void ip$skipStructure(CarriageContraptionEntity entity, PoseStack ms, MultiBufferSource buffers,
                                  int light, int overlay, CallbackInfo ci) {
        if (IPCreateCarriageCrossingClient.skipsVanillaStructure(entity, "structure")) {
            ci.cancel();
        }
    }

    @ModifyExpressionValue(
        method = "translateBogey",
        at = @At(value = "INVOKE", target = "Lnet/createmod/catnip/animation/LerpedFloat;getValue(F)F", ordinal = 0)
    )
    private static float ip$bogeyAngle(float createAngle, @Local(argsOnly = true) CarriageBogey bogey,
                                       @Local(argsOnly = true, ordinal = 0) float viewYRot) {
        return IPCreateCarriageCrossingClient.bogeyAngle(bogey, createAngle, viewYRot);
    }
}
