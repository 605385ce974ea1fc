// Stand-in for Minecraft's ServerGamePacketListener: the server end of a game connection.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.common.ServerCommonPacketListener;

public interface ServerGamePacketListener extends ServerCommonPacketListener {
}
