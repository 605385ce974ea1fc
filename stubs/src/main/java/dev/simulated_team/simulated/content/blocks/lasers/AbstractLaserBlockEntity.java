// Stand-in for Simulated's AbstractLaserBlockEntity: a block entity that casts a laser.
package dev.simulated_team.simulated.content.blocks.lasers;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public abstract class AbstractLaserBlockEntity extends SmartBlockEntity {
    protected AbstractLaserBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /** The way the beam leaves the block. */
    protected abstract Direction facing();

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
        behaviours.add(new LaserBehaviour(this, facing(), 16));
    }

    public LaserBehaviour getLaser() {
        return getBehaviour(LaserBehaviour.TYPE);
    }
}
