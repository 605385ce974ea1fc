// Stand-in for NeoForge's PacketDistributor: sends mod payloads to each player of a dimension, over
// the player's connection.
package net.neoforged.neoforge.network;

import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public final class PacketDistributor {
    private PacketDistributor() {
    }

    public static void sendToPlayersInDimension(ServerLevel level, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        for (ServerPlayer player : level.players()) {
            player.connection.send(new ClientboundCustomPayloadPacket(payload));
            for (CustomPacketPayload more : payloads) {
                player.connection.send(new ClientboundCustomPayloadPacket(more));
            }
        }
    }
}
