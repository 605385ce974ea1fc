// Stand-in for Create's DirectBeltInputBehaviour: a block entity that takes items handed to it by
// a belt (or anything else moving items), from some sides. Without a handler set it takes nothing.
package com.simibubi.create.content.kinetics.belt.behaviour;

import java.util.function.Predicate;

import com.simibubi.create.content.kinetics.belt.transport.TransportedItemStack;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BehaviourType;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;

public class DirectBeltInputBehaviour extends BlockEntityBehaviour {
    public static final BehaviourType<DirectBeltInputBehaviour> TYPE = new BehaviourType<>("create:belt_input");

    private Predicate<Direction> canInsert = side -> true;
    private InsertionCallback tryInsert = (stack, side, simulate) -> stack.stack;

    public DirectBeltInputBehaviour(SmartBlockEntity blockEntity) {
        super(blockEntity);
    }

    public DirectBeltInputBehaviour allowingInsertionFromSide(Predicate<Direction> sidePredicate) {
        canInsert = sidePredicate;
        return this;
    }

    public DirectBeltInputBehaviour setInsertionHandler(InsertionCallback callback) {
        tryInsert = callback;
        return this;
    }

    public boolean canInsertFromSide(Direction side) {
        return canInsert.test(side);
    }

    /** What is left of the stack after insertion: empty when all was taken, the stack itself when none. */
    public ItemStack handleInsertion(TransportedItemStack stack, Direction side, boolean simulate) {
        return tryInsert.apply(stack, side, simulate);
    }

    @Override
    public BehaviourType<?> getType() {
        return TYPE;
    }

    @FunctionalInterface
    public interface InsertionCallback {
        ItemStack apply(TransportedItemStack stack, Direction side, boolean simulate);
    }
}
