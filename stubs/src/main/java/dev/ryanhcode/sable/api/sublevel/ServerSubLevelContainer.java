// Stand-in for Sable's ServerSubLevelContainer: a server level's ships. A ship removed because its
// chunks unloaded waits in the holding chunk map until a ship with its id is added again. It makes
// the level's physics system (on a Rapier pipeline) and its tracking system, and ticks with its level.
package dev.ryanhcode.sable.api.sublevel;

import java.util.List;

import dev.ryanhcode.sable.physics.impl.rapier.RapierPhysicsPipeline;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.plot.PlotChunkHolder;
import dev.ryanhcode.sable.sublevel.storage.SubLevelHoldingChunkMap;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;
import dev.ryanhcode.sable.sublevel.system.SubLevelTrackingSystem;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;

import org.jetbrains.annotations.Nullable;

public class ServerSubLevelContainer extends SubLevelContainer {
    private static final int PLOT_SPACE_CHUNK = 100_000;

    private final SubLevelHoldingChunkMap holdingChunkMap = new SubLevelHoldingChunkMap();
    private final SubLevelPhysicsSystem physicsSystem;
    private final SubLevelTrackingSystem trackingSystem = new SubLevelTrackingSystem();

    /** Creates the level's container with its physics system and announces it. */
    public ServerSubLevelContainer(ServerLevel level) {
        super(level);
        physicsSystem = new SubLevelPhysicsSystem(level, new RapierPhysicsPipeline(level));
        addObserver(physicsSystem);
        addObserver(trackingSystem);
        ready();
    }

    @Nullable
    public static ServerSubLevelContainer getContainer(ServerLevel level) {
        return SubLevelContainer.getContainer(level) instanceof ServerSubLevelContainer server ? server : null;
    }

    public SubLevelTrackingSystem trackingSystem() {
        return trackingSystem;
    }

    /** Whether the position lies in plot space, where ships' plots are (chunk x or z beyond 100 000). */
    public boolean inBounds(BlockPos pos) {
        return Math.abs(pos.getX() >> 4) > PLOT_SPACE_CHUNK || Math.abs(pos.getZ() >> 4) > PLOT_SPACE_CHUNK;
    }

    /** The lowest chunk of the first free plot of the grid, or null when all are taken. */
    @Nullable
    public ChunkPos freePlot() {
        int side = 1 << getLogSideLength();
        int slot = getOccupancy().nextClearBit(0);
        if (slot >= side * side) {
            return null;
        }
        int chunks = 1 << getLogPlotSize();
        return new ChunkPos((getOrigin().x() + slot % side) * chunks, (getOrigin().y() + slot / side) * chunks);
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
        } else if (reason == SubLevelRemovalReason.REMOVED && getSubLevel(subLevel.getUniqueId()) == subLevel) {
            // A removed ship's plot is cleared for the next one.
            for (PlotChunkHolder holder : subLevel.getPlot().getLoadedChunks()) {
                getLevel().blocksIn(holder.getChunk().getPos()).keySet().forEach(pos -> getLevel().removeBlock(pos, false));
            }
        }
        super.removeSubLevel(subLevel, reason);
    }
}
