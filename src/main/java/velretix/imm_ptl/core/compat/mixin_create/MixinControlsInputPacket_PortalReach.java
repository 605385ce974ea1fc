/*
 * A driver's control input reaches a carriage copy in another dimension: the carriage is found in
 * the other levels when the player's has none with that id, and controls seen through a portal
 * near the player count as within reach.
 */
package velretix.imm_ptl.core.compat.mixin_create;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.simibubi.create.content.contraptions.AbstractContraptionEntity;
import com.simibubi.create.content.contraptions.actors.trainControls.ControlsInputPacket;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import velretix.imm_ptl.core.compat.create_integration.IPCreateTrainControls;

@Mixin(value = ControlsInputPacket.class, remap = false)
public abstract class MixinControlsInputPacket_PortalReach {
    @WrapOperation(
        method = "handle",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/Level;getEntity(I)Lnet/minecraft/world/entity/Entity;")
    )
    private Entity ip$findInOtherLevels(Level level, int id, Operation<Entity> original, ServerPlayer player) {
        Entity found = original.call(level, id);
        return found != null ? found : IPCreateTrainControls.findControlledEntity(player, id);
    }

    @Inject(method = "canReach", at = @At("RETURN"), cancellable = true)
    private static void ip$reachThroughPortals(
        AbstractContraptionEntity contraption, Player player, BlockPos controlsPos, CallbackInfoReturnable<Boolean> cir
    ) {
        if (!cir.getReturnValueZ() && IPCreateTrainControls.canReach(contraption, player, Vec3.atCenterOf(controlsPos), 16)) {
            cir.setReturnValue(true);
        }
    }
}
