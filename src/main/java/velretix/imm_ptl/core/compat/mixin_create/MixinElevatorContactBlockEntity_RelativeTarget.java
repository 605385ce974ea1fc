/*
 * Stores an elevator contact's column target as an offset from the contact's own Y as well as the
 * absolute value, and prefers the offset when reading. That way a contact read back at a different
 * height keeps the same relative target. The write hook runs after Create's own write. The read
 * hook swaps the value returned by getInt calls inside read.
 */
package velretix.imm_ptl.core.compat.mixin_create;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.simibubi.create.content.contraptions.elevator.ElevatorContactBlockEntity;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = ElevatorContactBlockEntity.class, remap = false)
public class MixinElevatorContactBlockEntity_RelativeTarget {
    @Unique
    private static final String IP$RELATIVE = "IPColumnTargetRelative";
    
    @Inject(method = "write", at = @At("TAIL"))
    private void ip$writeRelativeTarget(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket, CallbackInfo ci) {
        if (tag.contains("ColumnTarget")) {
            // Example: ColumnTarget 70 with the contact at Y 64 stores 6; reading that tag at Y
            // 100 yields 106.
            tag.putInt(IP$RELATIVE,
                tag.getInt("ColumnTarget") - ((ElevatorContactBlockEntity) (Object) this).getBlockPos().getY());
        }
    }
    
    @ModifyExpressionValue(method = "read", at = @At(value = "INVOKE", target = "Lnet/minecraft/nbt/CompoundTag;getInt(Ljava/lang/String;)I"), require = 1)
    private int ip$readRelativeTarget(int saved, CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        // Without the key, the value Create read is returned unchanged.
        return tag.contains(IP$RELATIVE)
            ? ((ElevatorContactBlockEntity) (Object) this).getBlockPos().getY() + tag.getInt(IP$RELATIVE)
            : saved;
    }
}
