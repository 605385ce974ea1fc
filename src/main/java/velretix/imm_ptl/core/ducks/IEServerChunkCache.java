/*
 * What the core adds to ServerChunkCache (implemented by MixinServerChunkCache): its distance
 * manager, which holds the chunk tickets.
 */
package velretix.imm_ptl.core.ducks;

import net.minecraft.server.level.DistanceManager;

public interface IEServerChunkCache {
    DistanceManager ip_getDistanceManager();
}
