// Stand-in for Create's LinearActuatorBlockEntity: a piston or pulley moving a contraption while
// running; disassembling stops it.
package com.simibubi.create.content.contraptions.piston;

import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public abstract class LinearActuatorBlockEntity extends KineticBlockEntity {
    public boolean running;

    protected LinearActuatorBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public void disassemble() {
        running = false;
    }
}
