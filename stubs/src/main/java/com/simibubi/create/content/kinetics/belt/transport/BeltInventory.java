// Stand-in for Create's BeltInventory: the items on one belt, kept by its controller. Each tick the
// queued items join the belt and every item moves by the belt's speed, keeping one block from the
// item ahead. At the end of the belt the ending decides: an input there (INSERT) is handed the
// front item, which leaves the belt when taken; anything else holds it back (ejecting into the
// world is not modelled: the item waits at the end). Positions run from 0 to the belt's length.
package com.simibubi.create.content.kinetics.belt.transport;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import com.simibubi.create.content.kinetics.belt.BeltBlockEntity;
import com.simibubi.create.content.kinetics.belt.BeltHelper;
import com.simibubi.create.content.kinetics.belt.behaviour.DirectBeltInputBehaviour;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class BeltInventory {
    private static final float SPACING = 1;

    final BeltBlockEntity belt;
    private final List<TransportedItemStack> items = new ArrayList<>();
    final List<TransportedItemStack> toInsert = new ArrayList<>();
    boolean beltMovementPositive;
    TransportedItemStack lazyClientItem;

    public BeltInventory(BeltBlockEntity belt) {
        this.belt = belt;
    }

    public void tick() {
        items.addAll(toInsert);
        toInsert.clear();
        float speed = belt.getDirectionAwareBeltMovementSpeed();
        if (speed == 0 || belt.getLevel() == null) {
            return;
        }
        beltMovementPositive = speed > 0;
        Ending ending = resolveEnding();
        float margin = ending.margin;
        float frontLimit = beltMovementPositive ? belt.beltLength - margin : margin;
        items.sort(Comparator.comparingDouble(s -> beltMovementPositive ? -s.beltPosition : s.beltPosition));
        Float ahead = null;
        for (Iterator<TransportedItemStack> iterator = items.iterator(); iterator.hasNext(); ) {
            TransportedItemStack current = iterator.next();
            current.prevBeltPosition = current.beltPosition;
            float limit = ahead == null ? frontLimit : beltMovementPositive ? ahead - SPACING : ahead + SPACING;
            float target = beltMovementPositive
                ? Math.max(current.beltPosition, Math.min(current.beltPosition + speed, limit))
                : Math.min(current.beltPosition, Math.max(current.beltPosition + speed, limit));
            current.beltPosition = target;
            if (ahead == null && target == frontLimit && ending == Ending.INSERT) {
                Direction side = belt.getMovementFacing();
                Level world = belt.getLevel();
                DirectBeltInputBehaviour input = BlockEntityBehaviour.get(world, nextPosition(), DirectBeltInputBehaviour.TYPE);
                if (input != null && input.canInsertFromSide(side)) {
                    ItemStack remainder = input.handleInsertion(current, side, false);
                    if (remainder.isEmpty()) {
                        iterator.remove();
                        belt.setChanged();
                        continue;
                    }
                    current.stack = remainder;
                }
            }
            ahead = current.beltPosition;
        }
    }

    private BlockPos nextPosition() {
        return BeltHelper.getPositionForOffset(belt, beltMovementPositive ? belt.beltLength : -1);
    }

    /** What lies past the end the items move to. */
    protected Ending resolveEnding() {
        Level world = belt.getLevel();
        BlockPos next = nextPosition();
        if (BlockEntityBehaviour.get(world, next, DirectBeltInputBehaviour.TYPE) != null) {
            return Ending.INSERT;
        }
        return world.getBlockState(next).blocksMotion() ? Ending.BLOCKED : Ending.EJECT;
    }

    /** Whether the segment has room: no item within a block of its middle. */
    public boolean canInsertAtFromSide(int segment, Direction side) {
        for (List<TransportedItemStack> list : List.of(items, toInsert)) {
            for (TransportedItemStack stack : list) {
                if (Math.abs(stack.beltPosition - (segment + .5f)) < SPACING) {
                    return false;
                }
            }
        }
        return true;
    }

    public void addItem(TransportedItemStack stack) {
        toInsert.add(stack);
    }

    public TransportedItemStack getLazyClientItem() {
        return lazyClientItem;
    }

    public List<TransportedItemStack> getTransportedItems() {
        return items;
    }

    /** How far before the end (in blocks) the front item stops for each ending. */
    public enum Ending {
        UNRESOLVED(0), EJECT(0), INSERT(.25f), BLOCKED(.45f);

        public float margin;

        Ending(float margin) {
            this.margin = margin;
        }
    }
}
