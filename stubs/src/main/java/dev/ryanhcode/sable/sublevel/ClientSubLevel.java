// Stand-in for Sable's ClientSubLevel: a ship as a client sees it. Besides the logical pose it has
// a render pose, the pose drawn this frame (the host sets it; it starts as a copy of the logical
// pose), and the render data built to draw it (none until updateRenderData).
package dev.ryanhcode.sable.sublevel;

import java.util.UUID;

import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.network.client.SubLevelSnapshotInterpolator;
import dev.ryanhcode.sable.sublevel.plot.ClientLevelPlot;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;
import dev.ryanhcode.sable.sublevel.render.SubLevelRenderData;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.ChunkPos;

import org.jetbrains.annotations.Nullable;

public class ClientSubLevel extends SubLevel {
    private final Pose3d renderPose;
    private final SubLevelSnapshotInterpolator interpolator = new SubLevelSnapshotInterpolator();
    @Nullable
    private SubLevelRenderData renderData;

    public ClientSubLevel(ClientLevel level, UUID uniqueId, ChunkPos plotMin, int plotChunks, BoundingBox3dc plotBounds, Pose3dc pose) {
        super(level, uniqueId, plotMin, plotChunks, plotBounds, pose);
        this.renderPose = new Pose3d(pose);
    }

    @Override
    public ClientLevelPlot getPlot() {
        return (ClientLevelPlot) super.getPlot();
    }

    @Override
    protected LevelPlot makePlot(ChunkPos min, int chunks, BoundingBox3dc blocks) {
        return new ClientLevelPlot(this, min, chunks, blocks);
    }

    public SubLevelSnapshotInterpolator getInterpolator() {
        return interpolator;
    }

    /** The pose drawn at the partial tick: between the last pose and the logical one. */
    public Pose3d renderPose(float partialTick) {
        Pose3d pose = new Pose3d(lastPose());
        pose.position().lerp(logicalPose().position(), partialTick);
        pose.orientation().slerp(logicalPose().orientation(), partialTick);
        pose.scale().lerp(logicalPose().scale(), partialTick);
        pose.rotationPoint().set(logicalPose().rotationPoint());
        return pose;
    }

    public Pose3d renderPose() {
        return renderPose;
    }

    @Nullable
    public SubLevelRenderData getRenderData() {
        return renderData;
    }

    /** Builds new render data for the ship, in place of any it had. */
    public void updateRenderData() {
        renderData = new SubLevelRenderData();
    }
}
