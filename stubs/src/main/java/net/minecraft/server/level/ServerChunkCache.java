// Stand-in for Minecraft's ServerChunkCache: a server level's chunk source and ticket manager.
package net.minecraft.server.level;

public class ServerChunkCache {
    private final DistanceManager distanceManager = new DistanceManager();
}
