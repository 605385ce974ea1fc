/*
 * Gives direct access to the toInsert field of Create's BeltInventory, a list of
 * TransportedItemStack entries held by the belt inventory.
 */
package velretix.imm_ptl.core.compat.mixin_create;

import com.simibubi.create.content.kinetics.belt.transport.BeltInventory;
import com.simibubi.create.content.kinetics.belt.transport.TransportedItemStack;

import java.util.List;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(value = BeltInventory.class, remap = false)
public interface IPBeltInventoryAccessor {
    @Accessor("toInsert")
    List<TransportedItemStack> ip$toInsert();
}
