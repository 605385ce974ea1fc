// Stand-in for Minecraft's ServerChunkCache: a server level's chunk source and ticket manager.
// Every chunk of a stand-in level is loaded; region tickets are kept as they were added.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.level.ChunkPos;

public class ServerChunkCache {
    private final DistanceManager distanceManager = new DistanceManager();
    private final List<Ticket> tickets = new ArrayList<>();

    /** A region ticket: its type, centre chunk, radius and key. */
    public record Ticket(TicketType<?> type, ChunkPos pos, int radius, Object key) {
    }

    /** Forgets the chunks it handed out last; the stand-in keeps none, every chunk being loaded. */
    private void clearCache() {
    }

    public boolean hasChunk(int x, int z) {
        return true;
    }

    public <T> void addRegionTicket(TicketType<T> type, ChunkPos pos, int radius, T key) {
        tickets.add(new Ticket(type, pos, radius, key));
    }
}
