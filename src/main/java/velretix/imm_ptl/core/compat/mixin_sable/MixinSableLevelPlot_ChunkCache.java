/*
 * Clears the server chunk cache of the sublevel's level each time the plot gains or loses a chunk
 * holder. Both hooks run at RETURN, after the plot has changed, and share one helper. The helper
 * reaches the level through the plot's sublevel and clears the cache through the
 * IPServerChunkCacheInvoker accessor.
 */
package velretix.imm_ptl.core.compat.mixin_sable;

import dev.ryanhcode.sable.sublevel.plot.PlotChunkHolder;
import dev.ryanhcode.sable.sublevel.plot.ServerLevelPlot;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * When a chunk holder is added to or removed from a sublevel's plot, clear the level's
 * server chunk cache, so it does not hand out a stale chunk.
 */
@Mixin(value = ServerLevelPlot.class, remap = false)
public abstract class MixinSableLevelPlot_ChunkCache {
	
	@Inject(method = "addChunkHolder", at = @At("RETURN"))
	private void ip_clearChunkCacheOnAdd(ChunkPos localChunkPos, PlotChunkHolder holder, boolean initializeLighting, CallbackInfo ci) {
		ip_clearChunkCache();
	}
	
	@Inject(method = "onRemoveChunkHolder", at = @At("RETURN"))
	private void ip_clearChunkCacheOnRemove(LevelChunk levelChunk, CallbackInfo ci) {
		ip_clearChunkCache();
	}
	
	@Unique
	private void ip_clearChunkCache() {
		// The double cast is needed because, to the compiler, the mixin class is not a
		// ServerLevelPlot.
		ServerLevel level = ((ServerLevelPlot) (Object) this).getSubLevel().getLevel();
		((IPServerChunkCacheInvoker) level.getChunkSource()).ip_clearCache();
	}
}
