// Stand-in for Minecraft's ServerCommonPacketListenerImpl: the server end of a player's connection.
package net.minecraft.server.network;

import net.minecraft.network.Connection;
import net.minecraft.network.PacketSendListener;
import net.minecraft.network.protocol.Packet;

import org.jetbrains.annotations.Nullable;

public abstract class ServerCommonPacketListenerImpl {
    protected final Connection connection;

    protected ServerCommonPacketListenerImpl(Connection connection) {
        this.connection = connection;
    }

    public Connection getConnection() {
        return connection;
    }

    public void send(Packet<?> packet) {
        send(packet, null);
    }

    public void send(Packet<?> packet, @Nullable PacketSendListener listener) {
        // Passes the packet straight to the connection; Minecraft's also handles terminal packets
        // and flush timing.
        connection.send(packet, listener);
    }
}
