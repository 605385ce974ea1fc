// Stand-in for NeoForge's IPayloadContext: where a payload arrived; work is run at once, on the
// receiving side's thread.
package net.neoforged.neoforge.network.handling;

import java.util.concurrent.CompletableFuture;

import net.minecraft.network.PacketListener;
import net.minecraft.world.entity.player.Player;

public interface IPayloadContext {
    /** The receiving end's listener. */
    PacketListener listener();

    /** The sending player on the server; null on the client. */
    Player player();

    default CompletableFuture<Void> enqueueWork(Runnable task) {
        return CompletableFuture.runAsync(task, Runnable::run);
    }
}
