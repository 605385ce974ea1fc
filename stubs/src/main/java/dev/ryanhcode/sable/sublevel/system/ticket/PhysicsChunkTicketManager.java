// Stand-in for Sable's PhysicsChunkTicketManager: whether a chunk is loaded far enough for ships
// in it to be simulated, read from the level's own load state.
package dev.ryanhcode.sable.sublevel.system.ticket;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;

public final class PhysicsChunkTicketManager {
    private PhysicsChunkTicketManager() {
    }

    public static boolean isChunkLoadedEnough(ServerLevel level, int chunkX, int chunkZ) {
        return level.areEntitiesLoaded(ChunkPos.asLong(chunkX, chunkZ));
    }
}
