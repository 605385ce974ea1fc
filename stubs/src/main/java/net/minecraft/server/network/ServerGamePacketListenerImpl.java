// Stand-in for Minecraft's ServerGamePacketListenerImpl: a player's connection, which keeps what
// was sent over it.
package net.minecraft.server.network;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;

public class ServerGamePacketListenerImpl {
    public final ServerPlayer player;
    private final List<ChunkPos> sentChunks = new ArrayList<>();

    public ServerGamePacketListenerImpl(ServerPlayer player) {
        this.player = player;
    }

    public List<ChunkPos> sentChunks() {
        return sentChunks;
    }
}
