// Stand-in for Sable's SubLevelContainer: the ships of one level, by id, and the observers told
// when one joins or leaves. A level has at most one container; getContainer finds it. Plots sit
// on a grid of plot slots from a fixed origin in plot space; a slot is taken while a ship's plot is there.
package dev.ryanhcode.sable.api.sublevel;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import dev.ryanhcode.sable.platform.SableEventPlatform;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;
import dev.ryanhcode.sable.sublevel.plot.PlotChunkHolder;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;

import org.joml.Vector2i;

import org.jetbrains.annotations.Nullable;

public abstract class SubLevelContainer {
    /** Each plot is 2^2 = 4 chunks a side. */
    public static final int LOG_PLOT_SIZE = 2;
    /** The plot grid is 2^6 = 64 plots a side. */
    public static final int LOG_SIDE_LENGTH = 6;
    /** The grid's first plot, in plot units: its chunks lie beyond chunk x 100000, in plot space. */
    private static final Vector2i ORIGIN = new Vector2i(25_001, 0);
    private static final Map<Level, SubLevelContainer> CONTAINERS = Collections.synchronizedMap(new WeakHashMap<>());

    private final Level level;
    private final Map<UUID, SubLevel> subLevels = new LinkedHashMap<>();
    private final Collection<SubLevelObserver> observers = new ArrayList<>();

    protected SubLevelContainer(Level level) {
        this.level = level;
    }

    /** The container of the level, or null when it has none. */
    @SuppressWarnings("unchecked")
    @Nullable
    public static <T extends SubLevelContainer> T getContainer(Level level) {
        return (T) CONTAINERS.get(level);
    }

    /** Makes this the level's container and tells the platform's listeners it is ready. */
    protected final void ready() {
        CONTAINERS.put(level, this);
        SableEventPlatform.INSTANCE.containerReady(level, this);
    }

    public Level getLevel() {
        return level;
    }

    @Nullable
    public SubLevel getSubLevel(UUID id) {
        return subLevels.get(id);
    }

    /** The ship whose plot holds the chunk, or null. */
    @Nullable
    /** Removes the ship whose plot holds the chunk, if there is one. */
    public void removeSubLevel(int chunkX, int chunkZ, SubLevelRemovalReason reason) {
        SubLevel subLevel = getSubLevel(chunkX, chunkZ);
        if (subLevel != null) {
            removeSubLevel(subLevel, reason);
        }
    }

    public SubLevel getSubLevel(int chunkX, int chunkZ) {
        for (SubLevel subLevel : subLevels.values()) {
            if (subLevel.plotContains(chunkX, chunkZ)) {
                return subLevel;
            }
        }
        return null;
    }

    public List<? extends SubLevel> getAllSubLevels() {
        return List.copyOf(subLevels.values());
    }

    /** The plot grid's first plot, in plot units. */
    public Vector2i getOrigin() {
        return new Vector2i(ORIGIN);
    }

    public int getLogPlotSize() {
        return LOG_PLOT_SIZE;
    }

    public int getLogSideLength() {
        return LOG_SIDE_LENGTH;
    }

    /** The index of the grid plot x, z in the occupancy set. */
    public int getIndex(int x, int z) {
        return x + (z << LOG_SIDE_LENGTH);
    }

    /** The grid plots the container's ships take. */
    public BitSet getOccupancy() {
        BitSet occupied = new BitSet();
        for (SubLevel subLevel : subLevels.values()) {
            int x = subLevel.getPlot().plotPos.x - ORIGIN.x;
            int z = subLevel.getPlot().plotPos.z - ORIGIN.y;
            if (x >= 0 && z >= 0 && x < 1 << LOG_SIDE_LENGTH && z < 1 << LOG_SIDE_LENGTH) {
                occupied.set(getIndex(x, z));
            }
        }
        return occupied;
    }

    /** The plot of the ship whose plot holds the chunk, or null. */
    @Nullable
    public LevelPlot getPlot(ChunkPos chunk) {
        for (SubLevel subLevel : subLevels.values()) {
            if (subLevel.plotContains(chunk.x, chunk.z)) {
                return subLevel.getPlot();
            }
        }
        return null;
    }

    /** Whether the chunk lies in the plot grid. */
    public boolean inBounds(int chunkX, int chunkZ) {
        int side = 1 << LOG_SIDE_LENGTH + LOG_PLOT_SIZE;
        int x = chunkX - (ORIGIN.x << LOG_PLOT_SIZE);
        int z = chunkZ - (ORIGIN.y << LOG_PLOT_SIZE);
        return x >= 0 && z >= 0 && x < side && z < side;
    }

    public boolean inBounds(ChunkPos chunk) {
        return inBounds(chunk.x, chunk.z);
    }

    /** The loaded plot chunk there, or null. */
    @Nullable
    public LevelChunk getChunk(ChunkPos chunk) {
        LevelPlot plot = getPlot(chunk);
        PlotChunkHolder holder = plot == null ? null : plot.getChunkHolder(plot.toLocal(chunk));
        return holder == null ? null : holder.getChunk();
    }

    public void addObserver(SubLevelObserver observer) {
        observers.add(observer);
    }

    protected void tickObservers() {
        for (SubLevelObserver observer : List.copyOf(observers)) {
            observer.tick(this);
        }
    }

    protected void add(SubLevel subLevel) {
        subLevels.put(subLevel.getUniqueId(), subLevel);
        for (SubLevelObserver observer : List.copyOf(observers)) {
            observer.onSubLevelAdded(subLevel);
        }
    }

    /** Lets a ship go: it is marked removed and the observers are told why. */
    public void removeSubLevel(SubLevel subLevel, SubLevelRemovalReason reason) {
        if (subLevels.remove(subLevel.getUniqueId(), subLevel)) {
            subLevel.markRemoved();
            for (SubLevelObserver observer : List.copyOf(observers)) {
                observer.onSubLevelRemoved(subLevel, reason);
            }
        }
    }
}
