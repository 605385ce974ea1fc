// Stand-in for Veil's VeilPacketManager: sinks that send packets to a group of players (those of a
// level, those who track a block).
package foundry.veil.api.network;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public final class VeilPacketManager {
    private VeilPacketManager() {
    }

    public interface PacketSink {
        void sendPacket(Packet<?> packet);

        default void sendPacket(CustomPacketPayload... payloads) {
            for (CustomPacketPayload payload : payloads) {
                sendPacket(new ClientboundCustomPayloadPacket(payload));
            }
        }
    }

    /** The players in the level. */
    public static PacketSink level(ServerLevel level) {
        return packet -> level.players().forEach(player -> player.connection.send(packet));
    }

    /** The players in the level whose view distance reaches the block's chunk. */
    public static PacketSink tracking(ServerLevel level, BlockPos pos) {
        int view = level.getServer().getPlayerList().getViewDistance();
        return packet -> {
            for (ServerPlayer player : level.players()) {
                if (Math.max(Math.abs(player.chunkPosition().x - (pos.getX() >> 4)),
                    Math.abs(player.chunkPosition().z - (pos.getZ() >> 4))) <= view) {
                    player.connection.send(packet);
                }
            }
        };
    }
}
