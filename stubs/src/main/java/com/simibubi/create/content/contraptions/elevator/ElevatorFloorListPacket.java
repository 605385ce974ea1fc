// Stand-in for Create's ElevatorFloorListPacket: the floors of an elevator's column, sent to clients
// (handled, the client's car of that id takes them), and the client's request for them (handled, the
// server sends the floors of the car of that id in the sender's level back to the sender).
package com.simibubi.create.content.contraptions.elevator;

import java.util.List;

import com.simibubi.create.content.contraptions.AbstractContraptionEntity;

import net.createmod.catnip.data.Couple;
import net.createmod.catnip.data.IntAttached;
import net.createmod.catnip.platform.CatnipServices;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public record ElevatorFloorListPacket(int entityId, List<IntAttached<Couple<String>>> floors) {
    public void handle(LocalPlayer player) {
        ClientLevel level = (ClientLevel) player.level();
        Entity entity = level.getEntity(entityId);
        if (entity instanceof AbstractContraptionEntity ace && ace.getContraption() instanceof ElevatorContraption elevator) {
            elevator.namesList = floors;
        }
    }

    public record RequestFloorList(int entityId) {
        public RequestFloorList(AbstractContraptionEntity entity) {
            this(entity.getId());
        }

        public void handle(ServerPlayer sender) {
            Level level = sender.level();
            Entity entity = level.getEntity(entityId);
            if (entity instanceof AbstractContraptionEntity ace && ace.getContraption() instanceof ElevatorContraption elevator) {
                CatnipServices.NETWORK.sendToClient(sender, new ElevatorFloorListPacket(entityId, elevator.namesList));
            }
        }
    }
}
