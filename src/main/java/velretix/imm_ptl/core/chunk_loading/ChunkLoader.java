/*
 * A square of chunks to load and send: the chunk at x, z of a dimension and those within radius.
 */
package velretix.imm_ptl.core.chunk_loading;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public record ChunkLoader(ResourceKey<Level> dimension, int x, int z, int radius) {
}
