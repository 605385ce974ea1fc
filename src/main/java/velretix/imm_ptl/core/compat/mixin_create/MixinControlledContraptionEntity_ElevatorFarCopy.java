/*
 * Adds the far-copy state of IPElevatorFarCopy to controlled contraption entities and carries its
 * FarInfo through entity NBT. The accessors only store and return values that other code fills in.
 * On write, a far copy drops ControllerRelative, and spawn packets also get an IPElevatorFarCopy
 * tag with the home dimension, pulley, shaft, index and bottom plane. Reading a spawn packet
 * rebuilds that tag into a FarInfo, and on the client IPElevatorPortals is then notified.
 */
package velretix.imm_ptl.core.compat.mixin_create;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.simibubi.create.content.contraptions.ControlledContraptionEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import velretix.imm_ptl.core.compat.create_integration.IPElevatorFarCopy;
import velretix.imm_ptl.core.compat.create_integration.IPElevatorPortals;
import velretix.imm_ptl.core.compat.create_integration.IPElevatorShaft;

/**
 * Far-copy state of an elevator car: the FarInfo, synced targets and last push
 * tick. The FarInfo is written into spawn packets and read back on arrival,
 * notifying {@link IPElevatorPortals} on the client.
 */
@Mixin(value = ControlledContraptionEntity.class, remap = false)
public class MixinControlledContraptionEntity_ElevatorFarCopy implements IPElevatorFarCopy {
	/**
	 * Null means the entity is not a far copy. writeAdditional tests this to decide whether to
	 * drop ControllerRelative and whether to write the tag.
	 */
	@Unique
	@Nullable
	private IPElevatorFarCopy.FarInfo ip$farInfo;
	
	@Unique
	@Nullable
	private Vec3 ip$target;
	
	@Unique
	@Nullable
	private Vec3 ip$prevTarget;
	
	/**
	 * Zero until ip$setLastPush is first called.
	 */
	@Unique
	private long ip$lastPush;
	
	@Override
	@Nullable
	public IPElevatorFarCopy.FarInfo ip$farInfo() {
		return ip$farInfo;
	}
	
	@Override
	public void ip$setFarInfo(@Nullable IPElevatorFarCopy.FarInfo info) {
		ip$farInfo = info;
	}
	
	@Override
	@Nullable
	public Vec3 ip$target() {
		return ip$target;
	}
	
	@Override
	@Nullable
	public Vec3 ip$prevTarget() {
		return ip$prevTarget;
	}
	
	/**
	 * Both targets are replaced together. Until the first call, both getters return null.
	 */
	@Override
	public void ip$setTargets(Vec3 target, Vec3 prev) {
		ip$target = target;
		ip$prevTarget = prev;
	}
	
	@Override
	public long ip$lastPush() {
		return ip$lastPush;
	}
	
	@Override
	public void ip$setLastPush(long tick) {
		ip$lastPush = tick;
	}
	
	// A far copy has no controllerPos; avoid subtracting from null.
	@WrapOperation(
		method = "writeAdditional",
		at = @At(value = "INVOKE", target = "Lnet/minecraft/core/BlockPos;subtract(Lnet/minecraft/core/Vec3i;)Lnet/minecraft/core/BlockPos;")
	)
	private BlockPos ip$noController(BlockPos controllerPos, Vec3i entityPos, Operation<BlockPos> original) {
		// A null controllerPos yields BlockPos.ZERO instead of calling subtract on null. Otherwise
		// the original call runs, for example controller (10,64,5) minus entity (8,60,5) gives
		// (2,4,0).
		return controllerPos == null ? BlockPos.ZERO : original.call(controllerPos, entityPos);
	}
	
	@Inject(method = "writeAdditional", at = @At("TAIL"))
	private void ip$writeFarInfo(CompoundTag compound, HolderLookup.Provider registries, boolean spawnPacket, CallbackInfo ci) {
		// far copies don't write a relative controller position
		if (ip$farInfo != null) {
			// This check comes before the spawnPacket test, so ordinary saves of a far copy also
			// lose the key that the stock code wrote.
			compound.remove("ControllerRelative");
		}
		// Only spawn packets carry the far-copy tag.
		if (!spawnPacket || ip$farInfo == null) {
			return;
		}
		CompoundTag tag = new CompoundTag();
		tag.putString("HomeDim", ip$farInfo.homeDim().location().toString());
		tag.put("Pulley", NbtUtils.writeBlockPos(ip$farInfo.pulleyPos()));
		tag.put("Shaft", ip$farInfo.shaft().write());
		tag.putInt("Index", ip$farInfo.index());
		// Always written, but readAdditional also accepts a tag without it.
		tag.putDouble("BottomPlane", ip$farInfo.bottomPlane());
		compound.put("IPElevatorFarCopy", tag);
	}
	
	@Inject(method = "readAdditional", at = @At("TAIL"))
	private void ip$readFarInfo(CompoundTag compound, boolean spawnPacket, CallbackInfo ci) {
		// Without a spawn packet carrying the tag, any existing ip$farInfo is left as it was.
		if (!spawnPacket || !compound.contains("IPElevatorFarCopy")) {
			return;
		}
		CompoundTag tag = compound.getCompound("IPElevatorFarCopy");
		ResourceLocation dim = ResourceLocation.tryParse(tag.getString("HomeDim"));
		IPElevatorShaft shaft = IPElevatorShaft.read(tag.getCompound("Shaft"));
		// A dimension that tryParse rejects, or a null result from IPElevatorShaft.read, leaves
		// ip$farInfo unchanged and skips the client notice.
		if (dim == null || shaft == null) {
			return;
		}
		// A missing or unreadable Pulley entry makes orElseThrow throw NoSuchElementException. A
		// missing BottomPlane becomes Double.NEGATIVE_INFINITY.
		ip$farInfo = new IPElevatorFarCopy.FarInfo(
			ResourceKey.create(Registries.DIMENSION, dim),
			NbtUtils.readBlockPos(tag, "Pulley").orElseThrow(),
			tag.getInt("Index"),
			shaft,
			tag.contains("BottomPlane") ? tag.getDouble("BottomPlane") : Double.NEGATIVE_INFINITY
		);
		ControlledContraptionEntity self = (ControlledContraptionEntity) (Object) this;
		// The server only stores the FarInfo; IPElevatorPortals is notified on the client only.
		if (self.level().isClientSide()) {
			IPElevatorPortals.onClientFarCopy(self, ip$farInfo);
		}
	}
}
