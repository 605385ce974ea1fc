// Stand-in for Minecraft's ClientboundSetPassengersPacket: tells a client who rides a vehicle (the
// ids of the vehicle and its passengers). The host's client gets riders with the entities it is
// sent (ClientLevel), so handling it changes nothing there.
package net.minecraft.network.protocol.game;

import java.util.List;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;

public class ClientboundSetPassengersPacket implements Packet<ClientGamePacketListener> {
    private final int vehicle;
    private final List<Integer> passengers;

    public ClientboundSetPassengersPacket(Entity vehicle) {
        this.vehicle = vehicle.getId();
        this.passengers = vehicle.getPassengers().stream().map(Entity::getId).toList();
    }

    public int getVehicle() {
        return vehicle;
    }

    public List<Integer> getPassengers() {
        return passengers;
    }

    @Override
    public void handle(ClientGamePacketListener handler) {
    }
}
