// Stand-in for Create's SeatMovementBehaviour: a seat on a moving contraption. Entering a new block
// position, its rider is put off when a solid block stands where the rider would be.
package com.simibubi.create.content.contraptions.actors.seat;

import java.util.Map;
import java.util.UUID;

import com.simibubi.create.content.contraptions.AbstractContraptionEntity;
import com.simibubi.create.content.contraptions.behaviour.MovementContext;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;

public class SeatMovementBehaviour {
    public void visitNewPosition(MovementContext context, BlockPos pos) {
        AbstractContraptionEntity entity = context.contraption.entity;
        if (entity == null || context.world.getBlockState(pos.above()).isAir()) {
            return;
        }
        int index = context.contraption.getSeats().indexOf(context.localPos);
        for (Map.Entry<UUID, Integer> seat : Map.copyOf(context.contraption.getSeatMapping()).entrySet()) {
            if (seat.getValue() != index) {
                continue;
            }
            for (Entity rider : entity.getPassengers()) {
                if (rider.getUUID().equals(seat.getKey())) {
                    rider.stopRiding();
                    context.contraption.getSeatMapping().remove(seat.getKey());
                }
            }
        }
    }
}
