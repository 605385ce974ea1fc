// Stand-in for Minecraft's Connection as a local game's in-memory one: two ends joined in one
// process, each with the listener that handles what arrives; packet objects pass unencoded, and a
// packet sent while no client is joined goes nowhere.
package net.minecraft.network;

import net.minecraft.network.protocol.Packet;

import org.jetbrains.annotations.Nullable;

public class Connection {
    @Nullable
    private PacketListener packetListener;
    @Nullable
    private Connection peer;

    public void setListener(PacketListener listener) {
        this.packetListener = listener;
    }

    @Nullable
    public PacketListener getPacketListener() {
        return packetListener;
    }

    /** Joins this end and the other, as a local game's client joins its server. */
    public void connectTo(Connection other) {
        peer = other;
        other.peer = this;
    }

    public boolean isConnected() {
        return peer != null;
    }

    public void send(Packet<?> packet) {
        send(packet, null);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public void send(Packet<?> packet, @Nullable PacketSendListener listener) {
        if (peer != null && peer.packetListener != null) {
            ((Packet) packet).handle(peer.packetListener);
        }
    }
}
