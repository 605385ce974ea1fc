// Stand-in for Minecraft's ClientLevel: a dimension as the client sees it, with the chunks it was sent.
package net.minecraft.client.multiplayer;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
    /** The sky colour cache that BadOptimizations' mixin adds to the client level. */
    private Object bo$skyColorCache;
    private final ClientChunkCache chunkSource = new ClientChunkCache(this);

    public ClientLevel(ResourceKey<Level> dimension) {
        super(dimension, true);
    }

    public ClientChunkCache getChunkSource() {
        return chunkSource;
    }

    @Override
    public boolean hasChunkAt(net.minecraft.core.BlockPos pos) {
        return chunkSource.hasChunk(pos.getX() >> 4, pos.getZ() >> 4);
    }

    @Override
    public void tickEntities() {
        super.tickEntities();
    }
}
