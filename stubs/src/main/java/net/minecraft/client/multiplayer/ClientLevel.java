// Stand-in for Minecraft's ClientLevel: a dimension as the client sees it, with the chunks it was sent.
package net.minecraft.client.multiplayer;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
    /** The sky colour cache that BadOptimizations' mixin adds to the client level. */
    private Object bo$skyColorCache;
    private final ClientChunkCache chunkSource = new ClientChunkCache(this);
    /** The crack stage shown on each block being broken (the level renderer's part in the game). */
    private final Map<BlockPos, Integer> destroying = new HashMap<>();

    public ClientLevel(ResourceKey<Level> dimension) {
        super(dimension, true);
    }

    public ClientChunkCache getChunkSource() {
        return chunkSource;
    }

    @Override
    public boolean hasChunkAt(BlockPos pos) {
        return chunkSource.hasChunk(pos.getX() >> 4, pos.getZ() >> 4);
    }

    @Override
    public void destroyBlockProgress(int breakerId, BlockPos pos, int progress) {
        if (progress < 0 || progress >= 10) {
            destroying.remove(pos);
        } else {
            destroying.put(pos.immutable(), progress);
        }
    }

    /** The crack stage shown on the block, -1 for none. */
    public int destroyStageAt(BlockPos pos) {
        return destroying.getOrDefault(pos, -1);
    }

    @Override
    public void tickEntities() {
        super.tickEntities();
    }
}
