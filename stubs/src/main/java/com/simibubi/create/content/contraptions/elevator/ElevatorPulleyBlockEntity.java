// Stand-in for Create's ElevatorPulleyBlockEntity: the pulley of an elevator. Clicking it starts
// or stops the car; arriving at a floor triggers that floor's contact.
package com.simibubi.create.content.contraptions.elevator;

import com.simibubi.create.content.contraptions.pulley.PulleyBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class ElevatorPulleyBlockEntity extends PulleyBlockEntity {
    public static final BlockEntityType<ElevatorPulleyBlockEntity> TYPE = new BlockEntityType<>("create:elevator_pulley");

    public ElevatorPulleyBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public ElevatorPulleyBlockEntity(BlockPos pos, BlockState state) {
        this(TYPE, pos, state);
    }

    @Override
    public void tick() {
        super.tick();
    }

    @Override
    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.write(tag, registries, clientPacket);
        tag.putFloat("Offset", offset);
        tag.putBoolean("Running", running);
    }

    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.read(tag, registries, clientPacket);
        offset = tag.getFloat("Offset");
        running = tag.getBoolean("Running");
    }

    /** A click stops a running car (it is disassembled) and starts a stopped one. */
    public void clicked() {
        if (running) {
            disassemble();
        } else {
            running = true;
        }
    }

    /** The car reached the floor at targetLevel: its contact is activated. */
    protected void triggerContact(ElevatorContraption ec, int targetLevel) {
        ElevatorColumn column = ElevatorColumn.get(level, ec.getGlobalColumn());
        if (column != null && level.getBlockState(column.contactAt(targetLevel)).getBlock() instanceof ElevatorContactBlock contact) {
            contact.withBlockEntityDo(level, column.contactAt(targetLevel), be -> be.activateBlock = true);
            contact.scheduleActivation(level, column.contactAt(targetLevel));
        }
    }
}
