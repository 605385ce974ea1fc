/*
 * A carriage copy that goes keeps its driver when the carriage still stands elsewhere: the driver
 * moves to that copy (IPCreateTrainControls.stopsDriverOnRemoval) instead of letting go; and a
 * driver letting go in another world is told too (IPCreateTrainControls.onStop).
 */
package velretix.imm_ptl.core.compat.mixin_create;

import com.llamalad7.mixinextras.injector.WrapWithCondition;
import com.simibubi.create.content.trains.entity.CarriageContraptionEntity;

import net.minecraft.core.BlockPos;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import velretix.imm_ptl.core.compat.create_integration.IPCreateTrainControls;

@Mixin(value = CarriageContraptionEntity.class, remap = false)
public abstract class MixinCarriageContraptionEntity_PortalControls {
    @WrapWithCondition(
        method = "remove",
        at = @At(
            value = "INVOKE",
            target = "Lcom/simibubi/create/content/trains/entity/CarriageContraptionEntity;stopControlling(Lnet/minecraft/core/BlockPos;)V"
        )
    )
    private boolean ip$keepDriverOnOtherCopy(CarriageContraptionEntity self, BlockPos controlsPos) {
        return IPCreateTrainControls.stopsDriverOnRemoval(self);
    }

    @Inject(method = "stopControlling", at = @At("HEAD"))
    private void ip$tellDriverElsewhere(BlockPos controlsLocalPos, CallbackInfo ci) {
        IPCreateTrainControls.onStop((CarriageContraptionEntity) (Object) this, controlsLocalPos);
    }
}
