/*
 * Exposes DistanceManager's private getTicketDebugString through a Mixin invoker, so callers can
 * read the ticket summary for a packed chunk position.
 */
package velretix.imm_ptl.core.mixin.common.chunk_sync;

import net.minecraft.server.level.DistanceManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(DistanceManager.class)
public interface IEDistanceManager_SaveWatch {
    @Invoker("getTicketDebugString")
    String ip_getTicketDebugString(long chunkPos);
}
