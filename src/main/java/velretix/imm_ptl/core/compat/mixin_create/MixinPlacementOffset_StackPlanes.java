/*
 * Intercepts placeInWorld so that an offset placement reaching across a stack plane is carried out
 * in the level and position on the other side. IPCreatePortalShaftPlacement returns null when no
 * plane is crossed, and then the original placement runs. Otherwise the injection cancels the
 * original and supplies the result itself.
 */
package velretix.imm_ptl.core.compat.mixin_create;

import net.createmod.catnip.placement.PlacementOffset;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Places offset blocks across stack planes.
 */
@Mixin(value = PlacementOffset.class, remap = false)
public abstract class MixinPlacementOffset_StackPlanes {

    @Shadow
    public abstract net.minecraft.core.BlockPos getBlockPos();

    @Shadow
    public abstract PlacementOffset at(net.minecraft.core.Vec3i pos);

    /**
     * If the offset lies across a stack plane, places it in the level and position on the
     * other side, or fails when there is no such level.
     */
    @Inject(method = "placeInWorld", at = @At("HEAD"), cancellable = true)
    private void ip$acrossStackPlane(
        net.minecraft.world.level.Level world,
        net.minecraft.world.item.BlockItem blockItem,
        net.minecraft.world.entity.player.Player player,
        net.minecraft.world.InteractionHand hand,
        net.minecraft.world.phys.BlockHitResult ray,
        CallbackInfoReturnable<net.minecraft.world.ItemInteractionResult> cir
    ) {
        // Asked for this offset's own block position and the block the item would place.
        var across = velretix.imm_ptl.core.compat.create_integration.IPCreatePortalShaftPlacement
            .acrossStackPlane(world, getBlockPos(), blockItem.getBlock());
        if (across == null) {
            return;
        }
        // A crossing with no level beyond fails the placement instead of placing in the current
        // level.
        if (across.level() == null) {
            cir.setReturnValue(net.minecraft.world.ItemInteractionResult.FAIL);
        }
        else if (world.isClientSide()) {
            // The client only reports success and places nothing; real placement happens on the
            // server in the branch below.
            cir.setReturnValue(net.minecraft.world.ItemInteractionResult.SUCCESS);
        }
        else {
            // at gives an offset at the mapped position, and its placeInWorld runs in the other
            // level. This injection runs again there, so the chain stops only when
            // acrossStackPlane returns null or a crossing with no level.
            cir.setReturnValue(
                at(across.pos()).placeInWorld(across.level(), blockItem, player, hand, ray)
            );
        }
    }
}
