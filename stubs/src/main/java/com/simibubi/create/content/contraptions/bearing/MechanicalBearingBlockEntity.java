// Stand-in for Create's MechanicalBearingBlockEntity: a bearing that, assembled, turns a
// contraption and runs; disassembling stops it and puts the contraption away.
package com.simibubi.create.content.contraptions.bearing;

import com.simibubi.create.content.contraptions.ControlledContraptionEntity;
import com.simibubi.create.content.kinetics.base.GeneratingKineticBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * Assembling here always succeeds and spawns an empty contraption entity above the bearing, and
 * disassembling discards that entity, where Create's bearing places the moved blocks back into the
 * world.
 */
public class MechanicalBearingBlockEntity extends GeneratingKineticBlockEntity {
    public static final BlockEntityType<MechanicalBearingBlockEntity> TYPE = new BlockEntityType<>("create:mechanical_bearing");

    protected boolean running;
    @Nullable
    protected ControlledContraptionEntity movedContraption;

    public MechanicalBearingBlockEntity(BlockPos pos, BlockState state) {
        super(TYPE, pos, state);
    }

    public boolean isRunning() {
        return running;
    }

    @Nullable
    public ControlledContraptionEntity getMovedContraption() {
        return movedContraption;
    }

    public void assemble() {
        if (movedContraption == null) {
            movedContraption = BearingContraptions.assemble(this);
        }
        running = true;
    }

    public void disassemble() {
        if (movedContraption != null) {
            movedContraption.discard();
            movedContraption = null;
        }
        running = false;
    }
}
