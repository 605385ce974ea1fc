// Stand-in for Sable's ServerLevelPlot: a ship's plot on the server, with the contraptions moving in
// it, each handed to its level's physics pipeline once.
package dev.ryanhcode.sable.sublevel.plot;

import java.util.HashSet;
import java.util.Set;

import dev.ryanhcode.sable.api.sublevel.KinematicContraption;
import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;

public class ServerLevelPlot extends LevelPlot {
    private final Set<KinematicContraption> contraptions = new HashSet<>();

    public ServerLevelPlot(SubLevel subLevel, ChunkPos min, int chunks, BoundingBox3dc blocks) {
        super(subLevel, min, chunks, blocks);
    }

    public void addContraption(KinematicContraption contraption) {
        SubLevelPhysicsSystem system = SubLevelPhysicsSystem.get(getSubLevel().getLevel());
        if (contraptions.add(contraption) && system != null) {
            system.getPipeline().add(contraption);
        }
    }

    @Override
    public ServerSubLevel getSubLevel() {
        return (ServerSubLevel) super.getSubLevel();
    }

    @Override
    public void addChunkHolder(ChunkPos localChunkPos, PlotChunkHolder holder, boolean initializeLighting) {
        super.addChunkHolder(localChunkPos, holder, initializeLighting);
    }

    @Override
    public void onRemoveChunkHolder(LevelChunk levelChunk) {
        super.onRemoveChunkHolder(levelChunk);
    }
}
