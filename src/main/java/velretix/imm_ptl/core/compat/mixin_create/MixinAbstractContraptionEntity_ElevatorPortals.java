/*
 * Changes how Create contraption entities behave when IPElevatorPortals tracks them. A contraption
 * with far info counts as a far copy: after each tick it reports to IPElevatorPortals, on the
 * server its actors are not ticked, and clicks on blocks that are neither seats nor interactors
 * open car storage. Collisions that IPElevatorPortals marks as skipped report false, and a
 * contraption with a home shaft skips the below-world handling.
 */
package velretix.imm_ptl.core.compat.mixin_create;

import com.simibubi.create.content.contraptions.AbstractContraptionEntity;
import com.simibubi.create.content.contraptions.Contraption;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import velretix.imm_ptl.core.compat.create_integration.IPElevatorPortals;

@Mixin(value = AbstractContraptionEntity.class, remap = false)
public abstract class MixinAbstractContraptionEntity_ElevatorPortals {
    /**
     * Shadowed from AbstractContraptionEntity; it can be null, which the interaction hook checks
     * before use.
     */
    @Shadow
    protected Contraption contraption;
    
    /**
     * TAIL runs after the entity's own tick, so onFarCopyTicked sees the state that tick produced.
     */
    @Inject(method = "tick", at = @At("TAIL"))
    private void ip$keepFarCopyPlace(CallbackInfo ci) {
        AbstractContraptionEntity self = (AbstractContraptionEntity) (Object) this;
        if (IPElevatorPortals.farInfo(self) != null) {
            IPElevatorPortals.onFarCopyTicked(self);
        }
    }
    
    /**
     * Cancelling at HEAD with false skips Create's own check for the pairs IPElevatorPortals
     * reports; for every other pair the original result stands.
     */
    @Inject(method = "canCollideWith", at = @At("HEAD"), cancellable = true)
    private void ip$cutAtPlane(Entity other, CallbackInfoReturnable<Boolean> cir) {
        if (IPElevatorPortals.skipsCollision((AbstractContraptionEntity) (Object) this, other)) {
            cir.setReturnValue(false);
        }
    }
    
    // Far copies don't tick their actors on the server.
    @Inject(method = "tickActors", at = @At("HEAD"), cancellable = true)
    private void ip$noFarActors(CallbackInfo ci) {
        AbstractContraptionEntity self = (AbstractContraptionEntity) (Object) this;
        if (!self.level().isClientSide() && IPElevatorPortals.farInfo(self) != null) {
            ci.cancel();
        }
    }
    
    @Inject(method = "onBelowWorld", at = @At("HEAD"), cancellable = true)
    private void ip$shaftBelowWorld(CallbackInfo ci) {
        // Any home shaft cancels onBelowWorld entirely, so Create's below-world handling never
        // runs for a contraption in a shaft.
        if (IPElevatorPortals.homeShaft((AbstractContraptionEntity) (Object) this) != null) {
            ci.cancel();
        }
    }
    
    @Inject(method = "handlePlayerInteraction", at = @At("HEAD"), cancellable = true)
    private void ip$farCopyInteraction(
        Player player, BlockPos localPos, Direction side, InteractionHand interactionHand,
        CallbackInfoReturnable<Boolean> cir
    ) {
        AbstractContraptionEntity self = (AbstractContraptionEntity) (Object) this;
        // Contraptions without far info, or with no contraption yet, keep Create's normal
        // interaction.
        if (IPElevatorPortals.farInfo(self) == null || contraption == null) {
            return;
        }
        // Seats and blocks with an interaction behaviour fall through to Create's handling, so
        // sitting and block interactions still work on far copies.
        if (contraption.getSeats().contains(localPos)
            || ((IPContraptionInteractorsAccessor) contraption).ip_getInteractors().containsKey(localPos)) {
            return;
        }
        // Only server players get storage opened; on the client the original method runs and its
        // return value is used.
        if (player instanceof ServerPlayer serverPlayer) {
            cir.setReturnValue(IPElevatorPortals.openCarStorage(self, serverPlayer, localPos));
        }
    }
}
