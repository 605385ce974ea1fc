// Stand-in for Create's TransportedItemStack: an item on a belt and where along it (0 to length).
package com.simibubi.create.content.kinetics.belt.transport;

import net.minecraft.world.item.ItemStack;

public class TransportedItemStack {
    public ItemStack stack;
    public float beltPosition;
    public float prevBeltPosition;

    public TransportedItemStack(ItemStack stack) {
        this.stack = stack;
    }

    public TransportedItemStack copy() {
        TransportedItemStack copy = new TransportedItemStack(stack.copy());
        copy.beltPosition = beltPosition;
        copy.prevBeltPosition = prevBeltPosition;
        return copy;
    }

    @Override
    public String toString() {
        return stack + " at " + beltPosition;
    }
}
