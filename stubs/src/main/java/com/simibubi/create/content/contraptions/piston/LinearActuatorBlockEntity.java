// Stand-in for Create's LinearActuatorBlockEntity: a piston or pulley moving a contraption while
// running; disassembling stops it.
package com.simibubi.create.content.contraptions.piston;

import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public abstract class LinearActuatorBlockEntity extends KineticBlockEntity {
    public boolean running;
    /** Why the last assembly or stop was refused, shown on the block; null when none was. */
    @org.jetbrains.annotations.Nullable
    protected com.simibubi.create.content.contraptions.AssemblyException lastException;
    /** The entity moving the assembled contraption while running. */
    @org.jetbrains.annotations.Nullable
    public com.simibubi.create.content.contraptions.AbstractContraptionEntity movedContraption;
    /** How far the moved contraption is from its start, in blocks, and where it was last tick. */
    public float offset;
    public float lastOffset;

    protected LinearActuatorBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public float getInterpolatedOffset(float partialTicks) {
        return lastOffset + (offset - lastOffset) * partialTicks;
    }

    public void disassemble() {
        running = false;
    }
}
