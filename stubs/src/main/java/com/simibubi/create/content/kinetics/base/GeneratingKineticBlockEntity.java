// Stand-in for Create's GeneratingKineticBlockEntity: a kinetic block that makes rotation; updating
// its generated rotation spreads it again, and a source flagged for reactivation does so on its
// next tick.
package com.simibubi.create.content.kinetics.base;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class GeneratingKineticBlockEntity extends KineticBlockEntity {
    public boolean reActivateSource;

    public GeneratingKineticBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public void updateGeneratedRotation() {
        detachKinetics();
        attachKinetics();
        reActivateSource = false;
    }
}
