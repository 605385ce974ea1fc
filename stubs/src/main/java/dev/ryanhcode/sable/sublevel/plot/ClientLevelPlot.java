// Stand-in for Sable's ClientLevelPlot: a ship's plot on the client.
package dev.ryanhcode.sable.sublevel.plot;

import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import dev.ryanhcode.sable.sublevel.SubLevel;

import net.minecraft.world.level.ChunkPos;

public class ClientLevelPlot extends LevelPlot {
    public ClientLevelPlot(SubLevel subLevel, ChunkPos min, int chunks, BoundingBox3dc blocks) {
        super(subLevel, min, chunks, blocks);
    }
}
