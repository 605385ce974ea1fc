/*
 * Watches ChunkHolder's readiness-for-saving check and logs ticket, status and save-future details
 * when a chunk stays not ready while the server is stopping. The injection runs on every return of
 * isReadyForSaving. Two per-holder counters track the current not-ready streak and how many
 * reports it has produced, and a ready result resets both. Ticket text comes from the server chunk
 * cache's distance manager, read through the debug-string invoker.
 */
package velretix.imm_ptl.core.mixin.common.chunk_sync;

import com.mojang.logging.LogUtils;

import java.util.concurrent.CompletableFuture;

import net.minecraft.server.level.ChunkHolder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.LevelHeightAccessor;

import org.slf4j.Logger;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import velretix.imm_ptl.core.ducks.IEServerChunkCache;

@Mixin(ChunkHolder.class)
public abstract class MixinChunkHolder_SaveWatch {
    @Unique
    private static final Logger IP_LOGGER = LogUtils.getLogger();
    @Shadow
    private CompletableFuture<?> saveSync;
    @Shadow
    @Final
    private LevelHeightAccessor levelHeightAccessor;
    /**
     * Consecutive false results from isReadyForSaving in the current streak.
     */
    @Unique
    private int ip_notReadyChecks;
    /**
     * Reports already logged for the current streak; this picks the next threshold.
     */
    @Unique
    private int ip_reported;

    /**
     * Logs diagnostics when a chunk keeps not being ready for saving while the server is stopping.
     * Reports at most twice per not-ready streak, after 10000 and after 1000000 consecutive checks.
     */
    @Inject(method = "isReadyForSaving", at = @At("RETURN"))
    private void ip_watchNotReady(CallbackInfoReturnable<Boolean> cir) {
        if (cir.getReturnValueZ()) {
            ip_notReadyChecks = 0;
            ip_reported = 0;
            return;
        }

        int checks = ++ip_notReadyChecks;
        // Thresholds step from 10000 to 1000000 to Integer.MAX_VALUE, so the first warning comes
        // on check 10000, the second on check 1000000, and in practice none follow.
        int threshold = ip_reported == 0 ? 10000 : ip_reported == 1 ? 1000000 : Integer.MAX_VALUE;
        // Only ServerLevel holders whose server is no longer running are reported, so a slow save
        // during normal play stays silent.
        if (checks >= threshold && this.levelHeightAccessor instanceof ServerLevel level && !level.getServer().isRunning()) {
            ip_reported++;
            ChunkHolder holder = (ChunkHolder) (Object) this;
            String tickets = ((IEDistanceManager_SaveWatch) ((IEServerChunkCache) level.getChunkSource()).ip_getDistanceManager()).ip_getTicketDebugString(holder.getPos().toLong());
            IP_LOGGER.warn("[IPChunkSave] the world cannot close: chunk {} in {} not ready to save after {} checks: generation count {}, save future {}, ticket level {}, status {} (persisted {}), tickets {}", holder.getPos(), level.dimension().location(), checks, holder.getGenerationRefCount(), this.saveSync, holder.getTicketLevel(), holder.getLatestStatus(), holder.getPersistedStatus(), tickets);
        }
    }
}
