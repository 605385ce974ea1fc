/*
 * Where a carriage copy is aligned with its carriage on the client: a copy with no wheels in its
 * world follows the copy that crosses into it (IPCreateCarriageCrossingClient.follow) instead of
 * Create's placement; then the copy's crossing is recorded (onAligned) and the local player riding
 * it is put back on the seat (IPCreateSeatedView.onSeated).
 */
package velretix.imm_ptl.core.compat.mixin_create;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.simibubi.create.content.trains.entity.Carriage;
import com.simibubi.create.content.trains.entity.CarriageContraptionEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

import velretix.imm_ptl.core.compat.create_integration.IPCreateCarriageCrossing;
import velretix.imm_ptl.core.compat.create_integration.IPCreateCarriageCrossingClient;
import velretix.imm_ptl.core.compat.create_integration.IPCreateSeatedView;

@Mixin(value = CarriageContraptionEntity.class, remap = false)
public abstract class MixinCarriageContraptionEntity_CrossingClient {
    @WrapOperation(
        method = "tick",
        at = @At(
            value = "INVOKE",
            target = "Lcom/simibubi/create/content/trains/entity/Carriage$DimensionalCarriageEntity;alignEntity(Lcom/simibubi/create/content/trains/entity/CarriageContraptionEntity;)V"
        )
    )
    private void ip$alignAcrossPortal(Carriage.DimensionalCarriageEntity record, CarriageContraptionEntity self, Operation<Void> original) {
        if (!IPCreateCarriageCrossingClient.follow(self)) {
            original.call(record, self);
        }
        IPCreateCarriageCrossingClient.onAligned(self, IPCreateCarriageCrossing.of(self, record));
        if (Minecraft.getInstance().player instanceof LocalPlayer player && self.hasPassenger(player)) {
            IPCreateSeatedView.onSeated(player, self);
        }
    }
}
