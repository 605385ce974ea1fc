// Stand-in for Create's ElevatorPulleyBlockEntity: the pulley of an elevator. Clicking a stopped
// pulley assembles the blocks hanging under it into a car, with the column of contacts beside the
// car as its floors; clicking a running one puts the car's blocks back. While running, the car
// moves a fixed step each tick toward the floor its column is sent to (the offset is how far its
// top block is below the block under the pulley); arriving at a floor triggers that floor's contact.
package com.simibubi.create.content.contraptions.elevator;

import java.util.ArrayDeque;
import java.util.Deque;

import com.simibubi.create.content.contraptions.AssemblyException;
import com.simibubi.create.content.contraptions.ControlledContraptionEntity;
import com.simibubi.create.content.contraptions.pulley.PulleyBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate.StructureBlockInfo;

public class ElevatorPulleyBlockEntity extends PulleyBlockEntity {
    public static final BlockEntityType<ElevatorPulleyBlockEntity> TYPE = new BlockEntityType<>("create:elevator_pulley");
    /** How far the car moves each tick, in blocks. */
    private static final float SPEED = 0.5F;
    /** The most blocks a car is made of. */
    private static final int MAX_CAR_BLOCKS = 64;

    public ElevatorPulleyBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public ElevatorPulleyBlockEntity(BlockPos pos, BlockState state) {
        this(TYPE, pos, state);
    }

    @Override
    public void tick() {
        super.tick();
        if (running && !level.isClientSide() && movedContraption != null
            && movedContraption.getContraption() instanceof ElevatorContraption ec) {
            ElevatorColumn column = ElevatorColumn.get(level, ec.getGlobalColumn());
            if (column != null && column.isActive()) {
                moveCar(ec, column);
            }
        }
    }

    /** One step of the car toward the floor its column is sent to; it arrives when its contact is level with that floor's. */
    private void moveCar(ElevatorContraption ec, ElevatorColumn column) {
        ec.namesList = column.compileNamesList();
        int top = getBlockPos().getY() - 1;
        float goal = Mth.clamp(top - column.getTargetedYLevel() + ec.getContactYOffset(), 0, getExtensionRange());
        lastOffset = offset;
        offset += Mth.clamp(goal - offset, -SPEED, SPEED);
        movedContraption.setPos(getBlockPos().getX(), top - offset, getBlockPos().getZ());
        if (offset == goal && !ec.arrived) {
            triggerContact(ec, top - (int) goal);
        }
        ec.arrived = offset == goal;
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

    /** A click stops a running car (it is disassembled) and assembles a stopped one. */
    public void clicked() {
        if (running) {
            disassemble();
        } else {
            assemble();
        }
    }

    /**
     * Takes the blocks hanging under the pulley (the block under the rope's end and the blocks
     * joined to it) out of the world into a car, whose floors are the column of the contact beside it.
     */
    private void assemble() {
        BlockPos anchor = getBlockPos().below((int) offset + 1);
        ElevatorContraption ec = new ElevatorContraption();
        ec.anchor = anchor;
        Deque<BlockPos> next = new ArrayDeque<>();
        next.add(anchor);
        while (!next.isEmpty() && ec.getBlocks().size() < MAX_CAR_BLOCKS) {
            BlockPos pos = next.poll();
            BlockState state = level.getBlockState(pos);
            if (state.isAir() || state.getBlock() instanceof ElevatorContactBlock || pos.equals(getBlockPos())
                || ec.getBlocks().containsKey(pos.subtract(anchor))) {
                continue;
            }
            BlockEntity be = level.getBlockEntity(pos);
            ec.getBlocks().put(pos.subtract(anchor), new StructureBlockInfo(pos.subtract(anchor), state,
                be == null ? null : be.saveWithoutMetadata(level.registryAccess())));
            for (Direction direction : Direction.values()) {
                next.add(pos.relative(direction));
            }
        }
        for (BlockPos local : ec.getBlocks().keySet()) {
            for (Direction side : Direction.Plane.HORIZONTAL) {
                BlockPos contact = anchor.offset(local).relative(side);
                if (ec.column == null && level.getBlockState(contact).getBlock() instanceof ElevatorContactBlock) {
                    ec.column = new ElevatorColumn.ColumnCoords(contact.getX() - anchor.getX(), contact.getZ() - anchor.getZ(), side);
                    ec.contactYOffset = contact.getY() - anchor.getY();
                }
            }
        }
        if (ec.column == null) {
            lastException = new AssemblyException(Component.literal("No car with an elevator contact beside it hangs under the pulley"));
            sendData();
            return;
        }
        ec.getBlocks().keySet().forEach(local -> level.setBlock(anchor.offset(local), Blocks.AIR.defaultBlockState(), 3));
        int contactY = anchor.getY() + ec.contactYOffset;
        ec.maxContactY = contactY + (int) offset;
        ec.minContactY = contactY + (int) offset - getExtensionRange();
        ControlledContraptionEntity car = ControlledContraptionEntity.TYPE.create(level);
        car.setContraption(ec);
        car.setControllerPos(getBlockPos());
        car.moveTo(anchor.getX(), anchor.getY(), anchor.getZ());
        level.addFreshEntity(car);
        ElevatorColumn column = ElevatorColumn.getOrCreate(level, ec.getGlobalColumn());
        column.gatherAll();
        column.initNames(level);
        column.setActive(true);
        column.target(contactY);
        ec.namesList = column.compileNamesList();
        ec.arrived = true;
        movedContraption = car;
        running = true;
        lastException = null;
        sendData();
    }

    /** Puts the car's blocks back where it stands, a whole number of blocks down, and stops. */
    @Override
    public void disassemble() {
        if (movedContraption != null && movedContraption.getContraption() instanceof ElevatorContraption ec) {
            offset = lastOffset = Math.round(offset);
            BlockPos at = getBlockPos().below((int) offset + 1);
            for (StructureBlockInfo info : ec.getBlocks().values()) {
                level.setBlock(at.offset(info.pos()), info.state(), 3);
                BlockEntity be = level.getBlockEntity(at.offset(info.pos()));
                if (info.nbt() != null && be != null) {
                    be.loadWithComponents(info.nbt(), level.registryAccess());
                }
            }
            ElevatorColumn column = ElevatorColumn.get(level, ec.getGlobalColumn());
            if (column != null) {
                column.setActive(false);
            }
            movedContraption.discard();
            movedContraption = null;
        }
        super.disassemble();
        sendData();
    }

    /** The car reached the floor at targetLevel (the car's y): the contact beside it is activated. */
    protected void triggerContact(ElevatorContraption ec, int targetLevel) {
        ElevatorColumn column = ElevatorColumn.get(level, ec.getGlobalColumn());
        BlockPos at = column == null ? null : column.contactAt(targetLevel + ec.getContactYOffset());
        if (at != null && level.getBlockState(at).getBlock() instanceof ElevatorContactBlock contact) {
            contact.withBlockEntityDo(level, at, be -> be.activateBlock = true);
            contact.scheduleActivation(level, at);
        }
    }
}
