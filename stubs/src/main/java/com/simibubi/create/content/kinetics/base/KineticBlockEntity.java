// Stand-in for Create's KineticBlockEntity: a turning block's speed, the neighbour it takes its
// motion from (source), and the kinetic network it belongs to with that network's stress totals.
// Attaching spreads the rotation to connected neighbours, detaching stops the ones that took it.
// Stress and capacity are in stress units per block, not scaled by speed.
package com.simibubi.create.content.kinetics.base;

import java.util.List;

import com.simibubi.create.api.stress.BlockStressValues;
import com.simibubi.create.content.kinetics.KineticNetwork;
import com.simibubi.create.content.kinetics.RotationPropagator;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public class KineticBlockEntity extends SmartBlockEntity {
    public static final BlockEntityType<KineticBlockEntity> TYPE = new BlockEntityType<>("create:kinetic");

    @Nullable
    public Long network;
    @Nullable
    public BlockPos source;
    protected float speed;
    protected float capacity;
    protected float stress;
    protected boolean overStressed;
    protected float lastStressApplied;
    protected float lastCapacityProvided;

    public KineticBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
    }

    /** On the server, a block entity joins its saved network again, else takes motion from a turning neighbour. */
    @Override
    public void initialize() {
        super.initialize();
        if (level == null || level.isClientSide) {
            return;
        }
        if (hasNetwork()) {
            getOrCreateNetwork().add(this);
        } else {
            attachKinetics();
        }
    }

    public float getSpeed() {
        return overStressed ? 0 : getTheoreticalSpeed();
    }

    public float getTheoreticalSpeed() {
        return speed;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public boolean isSource() {
        return false;
    }

    public float getGeneratedSpeed() {
        return 0;
    }

    public boolean hasSource() {
        return source != null;
    }

    public void setSource(BlockPos source) {
        this.source = source.immutable();
        // A source position without a kinetic block entity is still kept here; Create's version
        // drops the source in that case.
        if (level != null && level.getBlockEntity(source) instanceof KineticBlockEntity from) {
            setNetwork(from.network);
        }
    }

    /** Loses its source: stops and leaves its network. */
    public void removeSource() {
        float previous = speed;
        source = null;
        speed = 0;
        setNetwork(null);
        onSpeedChanged(previous);
    }

    public boolean hasNetwork() {
        return network != null;
    }

    public void setNetwork(@Nullable Long network) {
        if (java.util.Objects.equals(this.network, network)) {
            return;
        }
        if (this.network != null && level != null) {
            getOrCreateNetwork().remove(this);
        }
        this.network = network;
        if (network != null && level != null) {
            getOrCreateNetwork().add(this);
        } else {
            capacity = 0;
            stress = 0;
            overStressed = false;
        }
    }

    public KineticNetwork getOrCreateNetwork() {
        return KineticNetwork.of(level, network);
    }

    public void attachKinetics() {
        RotationPropagator.handleAdded(level, worldPosition, this);
    }

    public void detachKinetics() {
        RotationPropagator.handleRemoved(level, worldPosition, this);
    }

    /**
     * Empty in this stub; Create's version tracks speed flicker and plays start and overstress
     * effects.
     */
    public void onSpeedChanged(float previousSpeed) {
    }

    public float calculateStressApplied() {
        lastStressApplied = (float) BlockStressValues.getImpact(getBlockState().getBlock());
        return lastStressApplied;
    }

    public float calculateAddedStressCapacity() {
        lastCapacityProvided = (float) BlockStressValues.getCapacity(getBlockState().getBlock());
        return lastCapacityProvided;
    }

    /** The network's totals, handed to each member when they change. */
    public void updateFromNetwork(float maxStress, float currentStress, int networkSize) {
        capacity = maxStress;
        stress = currentStress;
        // The network size is ignored, and a change of the overstressed flag neither calls
        // onSpeedChanged nor sends data here, both of which Create's version does.
        overStressed = currentStress > maxStress;
    }

    public boolean isOverStressed() {
        return overStressed;
    }

    /** The angle a drawn shaft is turned by to mesh with its neighbours; plain shafts need none. */
    public int getRotationAngleOffset(Direction.Axis axis) {
        return 0;
    }

    @Override
    public void setRemoved() {
        if (!isRemoved() && level != null && !level.isClientSide) {
            if (hasNetwork()) {
                getOrCreateNetwork().remove(this);
            }
            detachKinetics();
        }
        super.setRemoved();
    }

    @Override
    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        tag.putFloat("Speed", speed);
        if (network != null) {
            tag.putLong("Network", network);
        }
        if (source != null) {
            tag.put("Source", NbtUtils.writeBlockPos(source));
        }
        tag.putFloat("Capacity", capacity);
        tag.putFloat("Stress", stress);
    }

    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        speed = tag.getFloat("Speed");
        network = tag.contains("Network") ? tag.getLong("Network") : null;
        source = NbtUtils.readBlockPos(tag, "Source").orElse(null);
        capacity = tag.getFloat("Capacity");
        // Unlike Create's version, the overstressed flag is not rebuilt from the read totals, so a
        // loaded or synced block reports its full speed until its network next hands it totals.
        stress = tag.getFloat("Stress");
    }
}
