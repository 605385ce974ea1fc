// Stand-in for Minecraft's ClientboundBlockDestructionPacket: a breaker's crack stage on a block (0
// to 9, -1 or 10 and over to clear it).
package net.minecraft.network.protocol.game;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.Packet;

public record ClientboundBlockDestructionPacket(int id, BlockPos pos, int progress) implements Packet<ClientGamePacketListener> {
    @Override
    public void handle(ClientGamePacketListener handler) {
        handler.handleBlockDestruction(this);
    }
}
