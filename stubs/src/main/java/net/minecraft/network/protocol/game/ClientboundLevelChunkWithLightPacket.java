// Stand-in for Minecraft's ClientboundLevelChunkWithLightPacket: a chunk sent to the client (by its
// position; the stand-in's client keeps which chunks it got).
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.ChunkPos;

public record ClientboundLevelChunkWithLightPacket(ChunkPos pos) implements Packet<ClientGamePacketListener> {
    @Override
    public void handle(ClientGamePacketListener handler) {
        handler.handleLevelChunkWithLight(this);
    }
}
