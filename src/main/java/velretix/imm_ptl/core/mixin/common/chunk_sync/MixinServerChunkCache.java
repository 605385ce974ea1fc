/*
 * Lets the core read a server chunk cache's distance manager (IEServerChunkCache).
 */
package velretix.imm_ptl.core.mixin.common.chunk_sync;

import net.minecraft.server.level.DistanceManager;
import net.minecraft.server.level.ServerChunkCache;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

import velretix.imm_ptl.core.ducks.IEServerChunkCache;

@Mixin(ServerChunkCache.class)
public abstract class MixinServerChunkCache implements IEServerChunkCache {
    /**
     * The cache's ticket bookkeeping, shadowed so IEServerChunkCache can hand it out.
     */
    @Shadow
    @Final
    private DistanceManager distanceManager;

    @Override
    public DistanceManager ip_getDistanceManager() {
        // The cache's own manager rather than a copy, so changes made through it take effect in
        // this cache.
        return distanceManager;
    }
}
