// Stand-in for Sable's SubLevelPlayerChunkSender: sends one plot chunk, with its light, to a player.
package dev.ryanhcode.sable.sublevel.plot;

import java.util.function.Consumer;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.lighting.LevelLightEngine;

public final class SubLevelPlayerChunkSender {
    private SubLevelPlayerChunkSender() {
    }

    public static void sendChunk(Consumer<Packet<?>> sender, LevelLightEngine light, LevelChunk chunk) {
        sender.accept(new ClientboundLevelChunkWithLightPacket(chunk));
    }
}
