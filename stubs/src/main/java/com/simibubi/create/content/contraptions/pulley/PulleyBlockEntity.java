// Stand-in for Create's PulleyBlockEntity: a rope pulley moving a contraption up and down, as far
// down as its extension range reaches.
package com.simibubi.create.content.contraptions.pulley;

import com.simibubi.create.content.contraptions.piston.LinearActuatorBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class PulleyBlockEntity extends LinearActuatorBlockEntity {
    public PulleyBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /** How many blocks below the pulley the rope may reach: down to the bottom of the world. */
    protected int getExtensionRange() {
        return level == null ? 0 : Math.max(0, getBlockPos().getY() - level.getMinBuildHeight());
    }
}
