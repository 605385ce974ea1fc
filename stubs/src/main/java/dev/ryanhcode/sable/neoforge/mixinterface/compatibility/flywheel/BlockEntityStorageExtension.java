// Stand-in for Sable's BlockEntityStorageExtension: what Sable adds to Flywheel's block entity
// storage, the embedding of each ship's block entities.
package dev.ryanhcode.sable.neoforge.mixinterface.compatibility.flywheel;

import dev.ryanhcode.sable.neoforge.mixinhelper.compatibility.flywheel.SubLevelEmbedding;
import dev.ryanhcode.sable.sublevel.SubLevel;

import org.jetbrains.annotations.Nullable;

public interface BlockEntityStorageExtension {
    /** The ship's embedding, or null when it has none; throws IllegalArgumentException for a server ship. */
    @Nullable
    SubLevelEmbedding sable$getEmbeddingInfo(SubLevel subLevel);
}
