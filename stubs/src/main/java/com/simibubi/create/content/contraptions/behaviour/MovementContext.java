// Stand-in for Create's MovementContext: what a moving block's behaviour knows of its move: its
// world, local position and contraption.
package com.simibubi.create.content.contraptions.behaviour;

import com.simibubi.create.content.contraptions.Contraption;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

public class MovementContext {
    public final Level world;
    public final BlockPos localPos;
    public final Contraption contraption;

    public MovementContext(Level world, BlockPos localPos, Contraption contraption) {
        this.world = world;
        this.localPos = localPos;
        this.contraption = contraption;
    }
}
