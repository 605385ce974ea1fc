// Stand-in for Create's ElevatorContactBlockEntity: a floor contact's short and long name, and
// whether it is to light up on its next activation; the y its column was sent to, saved with it.
package com.simibubi.create.content.contraptions.elevator;

import java.util.List;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class ElevatorContactBlockEntity extends SmartBlockEntity {
    public static final BlockEntityType<ElevatorContactBlockEntity> TYPE = new BlockEntityType<>("create:elevator_contact");

    public String shortName = "";
    public String longName = "";
    public boolean activateBlock;
    public Integer columnTarget;

    public ElevatorContactBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public ElevatorContactBlockEntity(BlockPos pos, BlockState state) {
        this(TYPE, pos, state);
    }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
    }

    /**
     * Only columnTarget is saved here, and the short and long names are not written; Create's
     * version keeps them in the tag, so in this stub they come back empty after a reload.
     */
    @Override
    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.write(tag, registries, clientPacket);
        if (columnTarget != null) {
            tag.putInt("ColumnTarget", columnTarget);
        }
    }

    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.read(tag, registries, clientPacket);
        columnTarget = tag.contains("ColumnTarget") ? tag.getInt("ColumnTarget") : null;
    }

    public void updateName(String shortName, String longName) {
        this.shortName = shortName;
        this.longName = longName;
        setChanged();
    }
}
