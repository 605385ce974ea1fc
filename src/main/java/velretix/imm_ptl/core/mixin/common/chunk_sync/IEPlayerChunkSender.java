/*
 * Gives static access to PlayerChunkSender's sendChunk through a Mixin invoker, so a chunk from
 * any given server level can be sent over one player's connection.
 */
package velretix.imm_ptl.core.mixin.common.chunk_sync;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.network.PlayerChunkSender;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.level.chunk.LevelChunk;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(PlayerChunkSender.class)
public interface IEPlayerChunkSender {
    @Invoker("sendChunk")
    static void ip_sendChunk(ServerGamePacketListenerImpl networkHandler, ServerLevel world, LevelChunk chunk) {
        // Mixin replaces this body with the call to sendChunk, so the error is only reached if the
        // invoker was not applied.
        throw new AssertionError();
    }
}
