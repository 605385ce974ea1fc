// Stand-in for Create's ElevatorTargetFloorPacket: a player picked a floor for an elevator car; the
// server targets the car's column at that floor.
package com.simibubi.create.content.contraptions.elevator;

import com.simibubi.create.content.contraptions.AbstractContraptionEntity;

import net.minecraft.server.level.ServerPlayer;

public record ElevatorTargetFloorPacket(int entityId, int targetY) {
    public void handle(ServerPlayer sender) {
        if (sender.level().getEntity(entityId) instanceof AbstractContraptionEntity entity
            && entity.getContraption() instanceof ElevatorContraption contraption) {
            ElevatorColumn column = ElevatorColumn.get(sender.level(), contraption.getGlobalColumn());
            if (column != null && column.isActive()) {
                column.target(targetY);
            }
        }
    }
}
