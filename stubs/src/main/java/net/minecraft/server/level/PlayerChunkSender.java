// Stand-in for Minecraft's PlayerChunkSender: sends loaded chunks to one player.
package net.minecraft.server.level;

import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.level.chunk.LevelChunk;

public class PlayerChunkSender {
    private static void sendChunk(ServerGamePacketListenerImpl connection, ServerLevel level, LevelChunk chunk) {
        connection.sentChunks().add(chunk.getPos());
    }
}
