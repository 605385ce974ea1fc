// Stand-in for Minecraft's ServerLevel: a dimension the server runs, with its chunk source.
package net.minecraft.server.level;

import java.util.List;
import java.util.function.BooleanSupplier;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final ServerChunkCache chunkSource = new ServerChunkCache();

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, false);
        this.server = server;
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    public ServerChunkCache getChunkSource() {
        return chunkSource;
    }

    @Override
    public List<ServerPlayer> players() {
        return getEntitiesOfClass(ServerPlayer.class, AABB.INFINITE);
    }

    /** One game tick: time moves on and every entity ticks. */
    public void tick(BooleanSupplier hasTimeLeft) {
        gameTime++;
        tickEntities();
    }

    /** Every chunk of a stand-in level is loaded, entities included. */
    public boolean areEntitiesLoaded(long chunkPos) {
        return true;
    }
}
