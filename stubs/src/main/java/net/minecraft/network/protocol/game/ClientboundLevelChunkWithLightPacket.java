// Stand-in for Minecraft's ClientboundLevelChunkWithLightPacket: a chunk sent to the client, by its
// position with a copy of its blocks (the stand-in levels have no light to send).
package net.minecraft.network.protocol.game;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

public record ClientboundLevelChunkWithLightPacket(ChunkPos pos, Map<BlockPos, BlockState> blocks) implements Packet<ClientGamePacketListener> {
    /** The chunk as it is now. */
    public ClientboundLevelChunkWithLightPacket(LevelChunk chunk) {
        this(chunk.getPos(), chunk.getLevel().blocksIn(chunk.getPos()));
    }

    @Override
    public void handle(ClientGamePacketListener handler) {
        handler.handleLevelChunkWithLight(this);
    }
}
