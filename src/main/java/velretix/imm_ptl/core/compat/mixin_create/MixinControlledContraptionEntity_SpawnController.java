/*
 * Adds the controller block position to a controlled contraption entity's spawn-packet NBT under
 * IPController and restores controllerPos from it when such a packet is read. Both hooks check
 * spawnPacket, so ordinary saves are not affected.
 */
package velretix.imm_ptl.core.compat.mixin_create;

import com.simibubi.create.content.contraptions.ControlledContraptionEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// Sends the controller position along with spawn packets.
@Mixin(value = ControlledContraptionEntity.class, remap = false)
public class MixinControlledContraptionEntity_SpawnController {
	@Shadow
	protected BlockPos controllerPos;
	
	@Inject(method = "writeAdditional", at = @At("TAIL"))
	private void ip$writeController(CompoundTag compound, HolderLookup.Provider registries, boolean spawnPacket, CallbackInfo ci) {
		// A null controllerPos writes no key, so the reading side keeps whatever controllerPos it
		// already had.
		if (spawnPacket && controllerPos != null) {
			compound.put("IPController", NbtUtils.writeBlockPos(controllerPos));
		}
	}
	
	@Inject(method = "readAdditional", at = @At("TAIL"))
	private void ip$readController(CompoundTag compound, boolean spawnPacket, CallbackInfo ci) {
		if (spawnPacket && compound.contains("IPController")) {
			// If the stored position cannot be read, ifPresent leaves controllerPos unchanged.
			NbtUtils.readBlockPos(compound, "IPController").ifPresent(pos -> controllerPos = pos);
		}
	}
}
