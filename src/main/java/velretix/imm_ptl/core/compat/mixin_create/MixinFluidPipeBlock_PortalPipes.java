/*
 * Adds a head check to FluidPipeBlock.canConnectTo that forces true when IPPortalFaces reports the
 * neighbour state as a portal block facing the given direction.
 */
package velretix.imm_ptl.core.compat.mixin_create;

import com.simibubi.create.content.fluids.pipes.FluidPipeBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import velretix.imm_ptl.core.compat.portal_pieces.IPPortalFaces;

// Pipes connect to a neighbouring portal block that faces them.
@Mixin(value = FluidPipeBlock.class, remap = false)
public abstract class MixinFluidPipeBlock_PortalPipes {
    @Inject(method = "canConnectTo", at = @At("HEAD"), cancellable = true)
    private static void ip$connectToPortal(
        BlockAndTintGetter world, BlockPos neighbourPos, BlockState neighbour,
        Direction direction, CallbackInfoReturnable<Boolean> cir
    ) {
        // This can only add connections; otherwise Create's own rules decide, so no existing
        // connection is removed.
        if (IPPortalFaces.facesPortalBlock(neighbour, direction)) cir.setReturnValue(true);
    }
}
