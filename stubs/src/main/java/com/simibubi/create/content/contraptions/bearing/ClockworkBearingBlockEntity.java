// Stand-in for Create's ClockworkBearingBlockEntity: a clock bearing that, assembled, turns its
// hands contraption and runs; disassembling stops it.
package com.simibubi.create.content.contraptions.bearing;

import com.simibubi.create.content.contraptions.ControlledContraptionEntity;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * Assembling here spawns one empty contraption entity above the bearing, and disassembling
 * discards it; Create's bearing gathers the attached blocks into hour and minute hands and places
 * them back as blocks on disassembly.
 */
public class ClockworkBearingBlockEntity extends KineticBlockEntity {
    public static final BlockEntityType<ClockworkBearingBlockEntity> TYPE = new BlockEntityType<>("create:clockwork_bearing");

    protected boolean running;
    @Nullable
    protected ControlledContraptionEntity hourHand;

    public ClockworkBearingBlockEntity(BlockPos pos, BlockState state) {
        super(TYPE, pos, state);
    }

    public boolean isRunning() {
        return running;
    }

    public void assemble() {
        if (hourHand == null) {
            hourHand = BearingContraptions.assemble(this);
        }
        running = true;
    }

    public void disassemble() {
        if (hourHand != null) {
            hourHand.discard();
            hourHand = null;
        }
        running = false;
    }
}
