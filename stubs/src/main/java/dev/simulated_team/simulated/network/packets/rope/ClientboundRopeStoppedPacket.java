// Stand-in for Simulated's ClientboundRopeStoppedPacket: the server stopped simulating a rope.
// Handled, the rope is dropped from the level of the player who got it.
package dev.simulated_team.simulated.network.packets.rope;

import java.util.UUID;

import foundry.veil.api.network.handler.ClientPacketContext;

import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public record ClientboundRopeStoppedPacket(UUID rope) implements CustomPacketPayload {
    public static final Type<ClientboundRopeStoppedPacket> TYPE =
        new Type<>(ResourceLocation.fromNamespaceAndPath("simulated", "rope_stopped"));

    static {
        new PayloadRegistrar().playToClient(TYPE, (packet, context) -> packet.handle(() -> Minecraft.getInstance().player));
    }

    public void handle(ClientPacketContext context) {
        ClientboundRopeDataPacket.ropes(context.player().level()).remove(rope);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
