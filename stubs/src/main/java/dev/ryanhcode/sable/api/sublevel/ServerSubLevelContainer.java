// Stand-in for Sable's ServerSubLevelContainer: a server level's ships. A ship removed because its
// chunks unloaded waits in the holding chunk map until a ship with its id is added again. It makes
// the level's physics system (on a Rapier pipeline) and ticks with its level.
package dev.ryanhcode.sable.api.sublevel;

import java.util.List;

import dev.ryanhcode.sable.physics.impl.rapier.RapierPhysicsPipeline;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.storage.SubLevelHoldingChunkMap;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;

import org.jetbrains.annotations.Nullable;

public class ServerSubLevelContainer extends SubLevelContainer {
    private final SubLevelHoldingChunkMap holdingChunkMap = new SubLevelHoldingChunkMap();
    private static final int PLOT_SPACE_CHUNK = 100_000;
    /** Where the plots of ships assembled here start: away from plots made by hand nearer 100 000. */
    private static final int ASSEMBLED_PLOTS_CHUNK = 200_000;

    private final SubLevelPhysicsSystem physicsSystem;
    private int nextPlotChunk;

    /** Creates the level's container with its physics system and announces it. */
    public ServerSubLevelContainer(ServerLevel level) {
        super(level);
        physicsSystem = new SubLevelPhysicsSystem(level, new RapierPhysicsPipeline(level));
        addObserver(physicsSystem);
        ready();
    }

    public SubLevelPhysicsSystem physicsSystem() {
        return physicsSystem;
    }

    /** One tick: the ships tick, removals are processed, the observers tick, held ships settle. */
    public void tick() {
        getAllSubLevels().forEach(SubLevel::tick);
        processSubLevelRemovals();
        tickObservers();
        holdingChunkMap.processChanges();
    }

    /** Whether the position lies in plot space, where ships' plots are (chunk x or z beyond 100 000). */
    public boolean inBounds(BlockPos pos) {
        int chunkX = pos.getX() >> 4;
        int chunkZ = pos.getZ() >> 4;
        return Math.abs(chunkX) > PLOT_SPACE_CHUNK || Math.abs(chunkZ) > PLOT_SPACE_CHUNK;
    }

    /** The plot that holds the chunk, or null. */
    @Nullable
    public LevelPlot getPlot(ChunkPos chunk) {
        SubLevel ship = getSubLevel(chunk.x, chunk.z);
        return ship == null ? null : ship.getPlot();
    }

    /** The lowest chunk of a new plot of the given side (in chunks), apart from every other one assembled here. */
    public ChunkPos allocatePlot(int chunks) {
        ChunkPos plot = new ChunkPos(ASSEMBLED_PLOTS_CHUNK + nextPlotChunk, 0);
        nextPlotChunk += chunks + 1;
        return plot;
    }

    /** Ships leave at once in the stand-in (removeSubLevel), so no removal waits here. */
    public void processSubLevelRemovals() {
    }

    @Override
    public ServerLevel getLevel() {
        return (ServerLevel) super.getLevel();
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<ServerSubLevel> getAllSubLevels() {
        return (List<ServerSubLevel>) super.getAllSubLevels();
    }

    public SubLevelHoldingChunkMap getHoldingChunkMap() {
        return holdingChunkMap;
    }

    /** A ship joins (or comes back to) the level. */
    public void addSubLevel(ServerSubLevel subLevel) {
        holdingChunkMap.release(subLevel.getUniqueId());
        add(subLevel);
    }

    @Override
    public void removeSubLevel(SubLevel subLevel, SubLevelRemovalReason reason) {
        if (reason == SubLevelRemovalReason.UNLOADED && subLevel instanceof ServerSubLevel server) {
            holdingChunkMap.hold(server);
        }
        super.removeSubLevel(subLevel, reason);
    }
}
