// Stand-in for Minecraft's PlayerChunkSender: sends loaded chunks, with their blocks, to one player.
package net.minecraft.server.network;

import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.LevelChunk;

public class PlayerChunkSender {
    private static void sendChunk(ServerGamePacketListenerImpl connection, ServerLevel level, LevelChunk chunk) {
        connection.sentChunks().add(chunk.getPos());
        connection.send(new ClientboundLevelChunkWithLightPacket(chunk));
    }
}
