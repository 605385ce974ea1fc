// Stand-in for Sable's SubLevel: a ship. Its blocks live in a plot, a square of chunks far out in
// its level, and its logical pose shows the plot in the world. It keeps its level, id, plot area,
// the bounds of its blocks in plot coordinates and its pose; it has no physics of its own.
package dev.ryanhcode.sable.sublevel;

import java.util.UUID;

import dev.ryanhcode.sable.companion.math.BoundingBox3d;
import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

import org.joml.Vector3d;

public abstract class SubLevel {
    private final Level level;
    private final UUID uniqueId;
    private final ChunkPos plotMin;
    private final int plotChunks;
    private final BoundingBox3dc plotBounds;
    private final Pose3d logicalPose;
    private final Pose3d lastPose;
    private boolean removed;
    private LevelPlot plot;

    /**
     * @param plotMin    the plot's lowest chunk
     * @param plotChunks the plot's side, in chunks
     * @param plotBounds the box of the ship's blocks, in plot coordinates
     * @param pose       where the plot stands in the world (copied)
     */
    protected SubLevel(Level level, UUID uniqueId, ChunkPos plotMin, int plotChunks, BoundingBox3dc plotBounds, Pose3dc pose) {
        this.level = level;
        this.uniqueId = uniqueId;
        this.plotMin = plotMin;
        this.plotChunks = plotChunks;
        this.plotBounds = plotBounds;
        this.logicalPose = new Pose3d(pose);
        this.lastPose = new Pose3d(pose);
    }

    public Level getLevel() {
        return level;
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    /** The ship's plot, made on first use. */
    public LevelPlot getPlot() {
        if (plot == null) {
            plot = makePlot(plotMin, plotChunks, plotBounds);
        }
        return plot;
    }

    protected LevelPlot makePlot(ChunkPos min, int chunks, BoundingBox3dc blocks) {
        return new LevelPlot(this, min, chunks, blocks);
    }

    /** The pose the game logic works with; changing it moves the ship. */
    public Pose3d logicalPose() {
        return logicalPose;
    }

    /** The pose at the end of the last tick. */
    public Pose3dc lastPose() {
        return lastPose;
    }

    /** Keeps the logical pose as the last pose. */
    public void updateLastPose() {
        lastPose.position().set(logicalPose.position());
        lastPose.orientation().set(logicalPose.orientation());
        lastPose.scale().set(logicalPose.scale());
        lastPose.rotationPoint().set(logicalPose.rotationPoint());
    }

    /** The ship's own tick: it starts by keeping its pose as the last pose. */
    public void tick() {
        updateLastPose();
    }

    /** The world box around the ship's blocks under its logical pose. */
    public BoundingBox3dc boundingBox() {
        double[] min = {Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY};
        double[] max = {Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY};
        for (int corner = 0; corner < 8; corner++) {
            Vector3d p = logicalPose.transformPosition(new Vector3d(
                (corner & 1) == 0 ? plotBounds.minX() : plotBounds.maxX(),
                (corner & 2) == 0 ? plotBounds.minY() : plotBounds.maxY(),
                (corner & 4) == 0 ? plotBounds.minZ() : plotBounds.maxZ()
            ));
            min[0] = Math.min(min[0], p.x);
            min[1] = Math.min(min[1], p.y);
            min[2] = Math.min(min[2], p.z);
            max[0] = Math.max(max[0], p.x);
            max[1] = Math.max(max[1], p.y);
            max[2] = Math.max(max[2], p.z);
        }
        return new BoundingBox3d(min[0], min[1], min[2], max[0], max[1], max[2]);
    }

    /** The plot's lowest chunk, packed: the ship's plot coordinate. */
    public long plotCoordinate() {
        return plotMin.toLong();
    }

    /** Whether the chunk lies in this ship's plot (stand-in's own look-up for Sable.HELPER). */
    public boolean plotContains(int chunkX, int chunkZ) {
        return chunkX >= plotMin.x && chunkX < plotMin.x + plotChunks
            && chunkZ >= plotMin.z && chunkZ < plotMin.z + plotChunks;
    }

    public boolean isRemoved() {
        return removed;
    }

    /** Marks the ship removed; its container calls this when it lets the ship go. */
    public void markRemoved() {
        removed = true;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + uniqueId + "]";
    }
}
