// Stand-in for Minecraft's ClientboundPlayerPositionPacket: the server tells a client where its
// player is. The host's client moves its player itself, so handling it changes nothing there.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public class ClientboundPlayerPositionPacket implements Packet<ClientGamePacketListener> {
    private final double x;
    private final double y;
    private final double z;

    public ClientboundPlayerPositionPacket(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    @Override
    public void handle(ClientGamePacketListener handler) {
    }
}
