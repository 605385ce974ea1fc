// Stand-in for Minecraft's DistanceManager: the chunk tickets of a level (a stand-in level holds none).
package net.minecraft.server.level;

public class DistanceManager {
    private String getTicketDebugString(long chunkPos) {
        return "no tickets";
    }
}
