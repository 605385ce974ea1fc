// Stand-in for Create's BeltBlockEntity: one segment of a belt, knowing its controller (the start
// segment), its index and the belt's length. The controller keeps the belt's items and moves them
// each tick. Items move along the facing when the direction-aware speed is positive, at the
// controller's speed / 480 blocks a tick; riders are moved by the same speed along the axis.
package com.simibubi.create.content.kinetics.belt;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
import com.simibubi.create.content.kinetics.belt.behaviour.DirectBeltInputBehaviour;
import com.simibubi.create.content.kinetics.belt.transport.BeltInventory;
import com.simibubi.create.content.kinetics.belt.transport.BeltMovementHandler;
import com.simibubi.create.content.kinetics.belt.transport.TransportedItemStack;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

import org.jetbrains.annotations.Nullable;

public class BeltBlockEntity extends KineticBlockEntity {
    public static final BlockEntityType<BeltBlockEntity> TYPE = new BlockEntityType<>("create:belt");

    public java.util.Optional<net.minecraft.world.item.DyeColor> color = java.util.Optional.empty();
    public int beltLength;
    public int index;
    @Nullable
    public BlockPos controller;
    /** Entities Create's own belt transport carries; this stand-in transports none. */
    public Map<Entity, BeltMovementHandler.TransportedEntityInfo> passengers = new HashMap<>();
    @Nullable
    protected BeltInventory inventory;

    public BeltBlockEntity(BlockPos pos, BlockState state) {
        super(TYPE, pos, state);
    }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
        behaviours.add(new DirectBeltInputBehaviour(this)
            .allowingInsertionFromSide(side -> side != getMovementFacing().getOpposite())
            .setInsertionHandler(this::tryInsertingFromSide));
    }

    @Override
    public void initialize() {
        if (controller == null && level != null) {
            BeltBlock.initBelt(level, worldPosition);
        }
        super.initialize();
    }

    @Override
    public void tick() {
        super.tick();
        if (isController()) {
            getInventory().tick();
        }
    }

    public boolean isController() {
        return worldPosition.equals(controller);
    }

    @Nullable
    public BeltBlockEntity getControllerBE() {
        if (controller == null || level == null || !level.isLoaded(controller)) {
            return null;
        }
        return level.getBlockEntity(controller) instanceof BeltBlockEntity be ? be : null;
    }

    /** The belt's items, kept by the controller. */
    @Nullable
    public BeltInventory getInventory() {
        if (!isController()) {
            BeltBlockEntity be = getControllerBE();
            return be == null ? null : be.getInventory();
        }
        if (inventory == null) {
            inventory = new BeltInventory(this);
        }
        return inventory;
    }

    public float getBeltMovementSpeed() {
        BeltBlockEntity be = isController() ? this : getControllerBE();
        return (be == null ? getSpeed() : be.getSpeed()) / 480f;
    }

    /** The speed in belt positions a tick: positive moves items toward the last segment. */
    public float getDirectionAwareBeltMovementSpeed() {
        Direction facing = getBlockState().getValue(BlockStateProperties.HORIZONTAL_FACING);
        Direction.Axis axis = facing.getAxis();
        Direction riders = Direction.get(axis == Direction.Axis.X ? Direction.AxisDirection.NEGATIVE : Direction.AxisDirection.POSITIVE, axis);
        return getBeltMovementSpeed() * (riders == facing ? 1 : -1);
    }

    /** The way items on this belt move. */
    public Direction getMovementFacing() {
        Direction facing = getBlockState().getValue(BlockStateProperties.HORIZONTAL_FACING);
        return getDirectionAwareBeltMovementSpeed() > 0 ? facing : facing.getOpposite();
    }

    private ItemStack tryInsertingFromSide(TransportedItemStack stack, Direction side, boolean simulate) {
        BeltInventory belt = getInventory();
        if (belt == null || !belt.canInsertAtFromSide(index, side)) {
            return stack.stack;
        }
        if (!simulate) {
            TransportedItemStack added = stack.copy();
            added.beltPosition = index + .5f;
            added.prevBeltPosition = added.beltPosition;
            belt.addItem(added);
            setChanged();
        }
        return ItemStack.EMPTY;
    }
}
