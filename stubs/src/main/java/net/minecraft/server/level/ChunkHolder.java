// Stand-in for Minecraft's ChunkHolder: one chunk's load state on the server.
package net.minecraft.server.level;

import java.util.concurrent.CompletableFuture;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;

public class ChunkHolder {
    private final ChunkPos pos;
    private final LevelHeightAccessor levelHeightAccessor;
    private CompletableFuture<?> saveSync = CompletableFuture.completedFuture(null);
    private int generationRefCount;
    private int ticketLevel = 33;

    public ChunkHolder(ChunkPos pos, LevelHeightAccessor levelHeightAccessor) {
        this.pos = pos;
        this.levelHeightAccessor = levelHeightAccessor;
    }

    public ChunkPos getPos() {
        return pos;
    }

    public boolean isReadyForSaving() {
        return generationRefCount == 0 && saveSync.isDone();
    }

    public int getGenerationRefCount() {
        return generationRefCount;
    }

    public int getTicketLevel() {
        return ticketLevel;
    }

    /**
     * This stub always gives "full", whatever the chunk's load state, whereas Minecraft gives the
     * chunk's actual ChunkStatus.
     */
    public String getLatestStatus() {
        return "full";
    }

    public String getPersistedStatus() {
        return "full";
    }
}
