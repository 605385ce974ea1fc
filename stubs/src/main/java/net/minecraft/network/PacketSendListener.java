// Stand-in for Minecraft's PacketSendListener: told of a sent packet's fate (no member is called).
package net.minecraft.network;

public interface PacketSendListener {
}
