// Stand-in for Sable's ClientSubLevel: a ship as a client sees it. Besides the logical pose it has
// a render pose, the pose drawn at the last partial tick asked for (it starts as a copy of the
// logical pose), and the render data built to draw it (none until updateRenderData: a one-block
// ship's is that block's, a larger one's a compiled render section per section of its plot).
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
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.ChunkPos;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3dc;

public class ClientSubLevel extends SubLevel {
    private final Pose3d renderPose;
    private float lastRenderPosePartialTick = -1f;
    private final SubLevelSnapshotInterpolator interpolator = new SubLevelSnapshotInterpolator(this);
    @Nullable
    private SubLevelRenderData renderData;

    public ClientSubLevel(ClientLevel level, UUID uniqueId, ChunkPos plotMin, int plotChunks, BoundingBox3dc plotBounds, Pose3dc pose) {
        super(level, uniqueId, plotMin, plotChunks, plotBounds, pose);
        this.renderPose = new Pose3d(pose);
    }

    @Override
    public ClientLevel getLevel() {
        return (ClientLevel) super.getLevel();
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

    /** The client's tick: the ship moves to its snapshots' pose at the container's pointer. */
    public void tick(double pointer) {
        interpolator.tick(pointer);
        lastRenderPosePartialTick = -1f;
    }

    /**
     * The pose drawn at the partial tick: between the last pose and the logical one. It becomes the
     * render pose, computed again for another partial tick or once a tick moved the ship.
     */
    public Pose3dc renderPose(float partialTick) {
        if (partialTick != lastRenderPosePartialTick) {
            renderPose.set(lastPose());
            renderPose.position().lerp(logicalPose().position(), partialTick);
            renderPose.orientation().slerp(logicalPose().orientation(), partialTick);
            renderPose.scale().lerp(logicalPose().scale(), partialTick);
            renderPose.rotationPoint().set(logicalPose().rotationPoint());
            lastRenderPosePartialTick = partialTick;
        }
        return renderPose;
    }

    public Pose3dc renderPose() {
        return renderPose;
    }

    /** The sky light at the ship in its level. */
    public int getLatestSkyLightScale() {
        Vector3dc at = logicalPose().position();
        return getLevel().getBrightness(LightLayer.SKY, BlockPos.containing(at.x(), at.y(), at.z()));
    }

    /** A packed light of the ship's blocks with its sky part scaled by the sky light at the ship. */
    public int scaleLightColor(int packedLight) {
        return LightTexture.pack(LightTexture.block(packedLight), LightTexture.sky(packedLight) * getLatestSkyLightScale() / 15);
    }

    @Nullable
    public SubLevelRenderData getRenderData() {
        return renderData;
    }

    /** Builds new render data for the ship, in place of any it had. */
    public void updateRenderData() {
        dev.ryanhcode.sable.companion.math.BoundingBox3ic box = getPlot().getBoundingBox();
        BlockPos min = new BlockPos(box.minX(), box.minY(), box.minZ());
        if (min.equals(new BlockPos(box.maxX(), box.maxY(), box.maxZ()))) {
            renderData = new dev.ryanhcode.sable.sublevel.render.vanilla.VanillaSingleSubLevelRenderData(this, min);
            return;
        }
        renderData = new dev.ryanhcode.sable.sublevel.render.vanilla.VanillaChunkedSubLevelRenderData(this,
            new net.minecraft.client.renderer.chunk.SectionRenderDispatcher(getLevel(), new net.minecraft.client.renderer.SectionBufferBuilderPack()),
            ((box.maxX() >> 4) - (box.minX() >> 4) + 1) * ((box.maxY() >> 4) - (box.minY() >> 4) + 1) * ((box.maxZ() >> 4) - (box.minZ() >> 4) + 1));
        renderData.rebuild();
    }
}
