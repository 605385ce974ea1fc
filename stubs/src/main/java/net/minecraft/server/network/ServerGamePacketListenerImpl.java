// Stand-in for Minecraft's ServerGamePacketListenerImpl: a player's connection, which keeps the
// chunks sent over it and hands mod payloads from the client to their registered handlers.
package net.minecraft.server.network;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.Connection;
import net.minecraft.network.protocol.common.ServerboundCustomPayloadPacket;
import net.minecraft.network.protocol.game.ServerGamePacketListener;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

public class ServerGamePacketListenerImpl extends ServerCommonPacketListenerImpl implements ServerGamePacketListener {
    public final ServerPlayer player;
    private final List<ChunkPos> sentChunks = new ArrayList<>();

    public ServerGamePacketListenerImpl(ServerPlayer player) {
        super(new Connection());
        this.player = player;
        connection.setListener(this);
    }

    /** The position requests sent to the client (x, y, z, yaw, pitch), oldest first. */
    private final List<double[]> teleports = new ArrayList<>();

    public void teleport(double x, double y, double z, float yRot, float xRot) {
        teleports.add(new double[] {x, y, z, yRot, xRot});
    }

    public List<double[]> teleports() {
        return teleports;
    }

    public List<ChunkPos> sentChunks() {
        return sentChunks;
    }

    @Override
    public void handleCustomPayload(ServerboundCustomPayloadPacket packet) {
        NetworkRegistry.handleModdedPayload(this, player, packet.payload());
    }
}
