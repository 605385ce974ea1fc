/*
 * After Create's callToContactAndUpdate finishes for a contact block, hands the elevator column to
 * IPElevatorPortals.onCalled so the portal side can react to the call.
 */
package velretix.imm_ptl.core.compat.mixin_create;

import com.simibubi.create.content.contraptions.elevator.ElevatorColumn;
import com.simibubi.create.content.contraptions.elevator.ElevatorContactBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import velretix.imm_ptl.core.compat.create_integration.IPElevatorPortals;

@Mixin(value = ElevatorContactBlock.class, remap = false)
public class MixinElevatorContactBlock_Portals {
    /**
     * TAIL means this runs after Create has already updated the column and sent its contact calls;
     * the other arguments are not passed on.
     */
    @Inject(method = "callToContactAndUpdate", at = @At("TAIL"))
    private void ip$clearOtherColumn(ElevatorColumn column, BlockState state, Level level, BlockPos pos, boolean powered, CallbackInfo ci) {
        IPElevatorPortals.onCalled(column);
    }
}
