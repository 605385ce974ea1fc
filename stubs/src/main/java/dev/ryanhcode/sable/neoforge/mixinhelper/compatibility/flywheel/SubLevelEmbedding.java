// Stand-in for Sable's SubLevelEmbedding: the Flywheel embedding Sable keeps for a ship's block
// entities, so they draw under the ship's pose.
package dev.ryanhcode.sable.neoforge.mixinhelper.compatibility.flywheel;

import dev.engine_room.flywheel.api.visualization.VisualEmbedding;

public record SubLevelEmbedding(VisualEmbedding embedding) {
}
