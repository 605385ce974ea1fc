/*
 * Adds two pieces of per-pulley state to Create's elevator pulley, the shaft chain and the tick of
 * the last scan, and exposes them through IPElevatorPulley. IPElevatorPortals does the work on
 * each tick, on clicks and on contact triggers. The chain travels in the block entity's NBT under
 * IPElevatorChain for both saves and client sync.
 */
package velretix.imm_ptl.core.compat.mixin_create;

import com.simibubi.create.content.contraptions.elevator.ElevatorContraption;
import com.simibubi.create.content.contraptions.elevator.ElevatorPulleyBlockEntity;

import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import velretix.imm_ptl.core.compat.create_integration.IPElevatorPortals;
import velretix.imm_ptl.core.compat.create_integration.IPElevatorPulley;
import velretix.imm_ptl.core.compat.create_integration.IPElevatorShaft;

// Keeps the pulley's portal shaft chain, saves it with the block entity and lets the
// portal logic handle ticking, stops and contact triggers.
@Mixin(value = ElevatorPulleyBlockEntity.class, remap = false)
public class MixinElevatorPulleyBlockEntity_Portals implements IPElevatorPulley {
    /**
     * Starts empty and is always an immutable list; the setter copies its argument, so later
     * changes to the caller's list do not reach it, and List.copyOf rejects null elements.
     */
    @Unique
    private List<IPElevatorShaft> ip$chain = List.of();
    
    /**
     * Starts far in the past; halving Long.MIN_VALUE keeps a difference such as tick minus this
     * value from overflowing for non-negative ticks.
     */
    @Unique
    private long ip$lastScan = Long.MIN_VALUE / 2;
    
    @Override
    public List<IPElevatorShaft> ip$chain() {
        return ip$chain;
    }
    
    @Override
    public void ip$setChain(List<IPElevatorShaft> chain) {
        ip$chain = List.copyOf(chain);
    }
    
    @Override
    public long ip$lastScan() {
        return ip$lastScan;
    }
    
    @Override
    public void ip$setLastScan(long tick) {
        ip$lastScan = tick;
    }
    
    @Inject(method = "tick", at = @At("RETURN"))
    private void ip$placeFarCopy(CallbackInfo ci) {
        IPElevatorPortals.tick(((ElevatorPulleyBlockEntity) (Object) this));
    }
    
    @Inject(method = "write", at = @At("RETURN"))
    private void ip$writeShaft(CompoundTag compound, HolderLookup.Provider registries, boolean clientPacket, CallbackInfo ci) {
        // An empty chain writes nothing, so pulleys without portals keep their usual NBT.
        if (!ip$chain.isEmpty()) compound.put("IPElevatorChain", IPElevatorShaft.writeChain(ip$chain));
    }
    
    @Inject(method = "read", at = @At("RETURN"))
    private void ip$readShaft(CompoundTag compound, HolderLookup.Provider registries, boolean clientPacket, CallbackInfo ci) {
        // A client packet always replaces the chain, so a missing key clears it to empty on the
        // client; other reads replace it only when the key is present.
        if (clientPacket || compound.contains("IPElevatorChain"))
            ip$chain = compound.contains("IPElevatorChain") ? IPElevatorShaft.readChain(compound.getCompound("IPElevatorChain")) : List.of();
    }
    
    @Inject(method = "clicked", at = @At("HEAD"), cancellable = true)
    private void ip$refuseStopPastPlane(CallbackInfo ci) {
        // When the portal logic refuses the stop, Create's clicked handling is skipped entirely.
        if (IPElevatorPortals.refusesStop((ElevatorPulleyBlockEntity) (Object) this)) ci.cancel();
    }
    
    @Inject(method = "triggerContact", at = @At("HEAD"), cancellable = true)
    private void ip$triggerFarContact(ElevatorContraption ec, int targetLevel, CallbackInfo ci) {
        // A true return means the portal logic handled the contact, so Create's own triggerContact
        // does not run.
        if (IPElevatorPortals.triggerFarContact((ElevatorPulleyBlockEntity) (Object) this, ec, targetLevel)) {
            ci.cancel();
        }
    }
}
