// Stand-in for Minecraft's ClientboundRespawnPacket: the server moved the client's player into
// another dimension (its position follows in a ClientboundPlayerPositionPacket).
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public record ClientboundRespawnPacket(ResourceKey<Level> dimension) implements Packet<ClientGamePacketListener> {
    @Override
    public void handle(ClientGamePacketListener handler) {
        handler.handleRespawn(this);
    }
}
