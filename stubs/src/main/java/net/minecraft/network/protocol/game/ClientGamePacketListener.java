// Stand-in for Minecraft's ClientGamePacketListener: the client end of a game connection.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.common.ClientCommonPacketListener;

public interface ClientGamePacketListener extends ClientCommonPacketListener {
    void handleLevelChunkWithLight(ClientboundLevelChunkWithLightPacket packet);

    void handleBlockDestruction(ClientboundBlockDestructionPacket packet);

    void handleMovePlayer(ClientboundPlayerPositionPacket packet);

    void handleRespawn(ClientboundRespawnPacket packet);
}
