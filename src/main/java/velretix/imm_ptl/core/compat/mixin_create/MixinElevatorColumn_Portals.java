/*
 * Joins elevator columns that IPElevatorPortals links across portals. The floor list from
 * compileNamesList is replaced with a merged list. floorReached, markDirty, namesChanged and
 * setActive are repeated on each linked column through IPElevatorPortals.mirror. initNames is
 * skipped when merged naming already handled it, and target reports the requested level once the
 * column has applied it.
 */
package velretix.imm_ptl.core.compat.mixin_create;

import com.simibubi.create.content.contraptions.elevator.ElevatorColumn;

import java.util.List;

import net.createmod.catnip.data.Couple;
import net.createmod.catnip.data.IntAttached;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import velretix.imm_ptl.core.compat.create_integration.IPElevatorPortals;

@Mixin(value = ElevatorColumn.class, remap = false)
public class MixinElevatorColumn_Portals {
	// floor names of portal-joined columns are merged into one list
	@Inject(method = "compileNamesList", at = @At("RETURN"), cancellable = true)
	private void ip$mergeFloors(CallbackInfoReturnable<List<IntAttached<Couple<String>>>> cir) {
		// The stock list is built first and handed to mergedNames, whose result replaces it as the
		// method's return value.
		cir.setReturnValue(
			IPElevatorPortals.mergedNames((ElevatorColumn) (Object) this, cir.getReturnValue())
		);
	}
	
	// the following changes are mirrored onto the portal-joined columns
	@Inject(method = "floorReached", at = @At("TAIL"))
	private void ip$floorReachedBoth(LevelAccessor level, String name, CallbackInfo ci) {
		// Each linked column gets the same floor name but its member's own level, not this
		// column's level.
		IPElevatorPortals.mirror(
			(ElevatorColumn) (Object) this,
			(other, member) -> other.floorReached(member.level(), name)
		);
	}
	
	@Inject(method = "markDirty", at = @At("TAIL"))
	private void ip$markDirtyBoth(CallbackInfo ci) {
		IPElevatorPortals.mirror(
			(ElevatorColumn) (Object) this,
			(other, member) -> other.markDirty()
		);
	}
	
	@Inject(method = "namesChanged", at = @At("TAIL"))
	private void ip$namesChangedBoth(CallbackInfo ci) {
		// On the other column only namesListVersion is incremented; its namesChanged method itself
		// is not called.
		IPElevatorPortals.mirror(
			(ElevatorColumn) (Object) this,
			(other, member) -> other.namesListVersion++
		);
	}
	
	@Inject(method = "setActive", at = @At("TAIL"))
	private void ip$activeBoth(boolean isActive, CallbackInfo ci) {
		IPElevatorPortals.mirror(
			(ElevatorColumn) (Object) this,
			(other, member) -> other.setActive(isActive)
		);
	}
	
	// merged columns are named together; the stock naming is skipped then
	@Inject(method = "initNames", at = @At("HEAD"), cancellable = true)
	private void ip$numberBothColumns(Level level, CallbackInfo ci) {
		// The check runs before any stock naming. A false result lets initNames continue normally.
		if (IPElevatorPortals.initNamesMerged((ElevatorColumn) (Object) this)) {
			ci.cancel();
		}
	}
	
	@Inject(method = "target", at = @At("TAIL"))
	private void ip$farCallTargetsHome(int yLevel, CallbackInfo ci) {
		// TAIL means this column has already applied its own target when onTarget receives the
		// same yLevel.
		IPElevatorPortals.onTarget((ElevatorColumn) (Object) this, yLevel);
	}
}
