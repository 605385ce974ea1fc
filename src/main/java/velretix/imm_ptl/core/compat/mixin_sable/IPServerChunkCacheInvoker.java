/*
 * Casting a ServerChunkCache to this interface lets callers run its clearCache method through
 * ip_clearCache, which Mixin generates at load.
 */
package velretix.imm_ptl.core.compat.mixin_sable;

import net.minecraft.server.level.ServerChunkCache;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

// Exposes ServerChunkCache.clearCache
@Mixin(ServerChunkCache.class)
public interface IPServerChunkCacheInvoker {
    @Invoker("clearCache")
    void ip_clearCache();
}
