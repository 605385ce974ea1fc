// Stand-in helper shared by the bearing stand-ins: assembling spawns the contraption entity at the
// block above the bearing, disassembling discards it.
package com.simibubi.create.content.contraptions.bearing;

import com.simibubi.create.content.contraptions.ControlledContraptionEntity;

import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

final class BearingContraptions {
    private BearingContraptions() {
    }

    static ControlledContraptionEntity assemble(BlockEntity bearing) {
        Level level = bearing.getLevel();
        ControlledContraptionEntity contraption = new ControlledContraptionEntity(ControlledContraptionEntity.TYPE, level);
        contraption.moveTo(bearing.getBlockPos().getX() + 0.5, bearing.getBlockPos().getY() + 1, bearing.getBlockPos().getZ() + 0.5);
        level.addFreshEntity(contraption);
        return contraption;
    }
}
