// Stand-in for Sable's ServerSubLevel: a ship on the server side, with its body in the level's
// physics pipeline. The stand-in has no physics engine, so the per-substep calls move nothing; its
// body's velocities are kept as they were set. Its tick runs its heat map's step and split.
package dev.ryanhcode.sable.sublevel;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import dev.ryanhcode.sable.api.physics.PhysicsPipelineBody;
import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;
import dev.ryanhcode.sable.sublevel.plot.ServerLevelPlot;
import dev.ryanhcode.sable.sublevel.plot.heat.SubLevelHeatMapManager;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;

import org.joml.Vector3d;

public class ServerSubLevel extends SubLevel implements PhysicsPipelineBody {
    private static final AtomicInteger NEXT_RUNTIME_ID = new AtomicInteger();

    private final int runtimeId = NEXT_RUNTIME_ID.getAndIncrement();
    private final SubLevelHeatMapManager heatMapManager = new SubLevelHeatMapManager(this);
    /** The body's velocities, in blocks and radians a second (RigidBodyHandle reads and adds to them). */
    public final Vector3d latestLinearVelocity = new Vector3d();
    public final Vector3d latestAngularVelocity = new Vector3d();
    private final Set<UUID> trackingPlayers = new HashSet<>();
    private final Pose3d lastNetworkedPose;

    public ServerSubLevel(ServerLevel level, UUID uniqueId, ChunkPos plotMin, int plotChunks, BoundingBox3dc plotBounds, Pose3dc pose) {
        super(level, uniqueId, plotMin, plotChunks, plotBounds, pose);
        lastNetworkedPose = new Pose3d(pose);
    }

    @Override
    public ServerLevel getLevel() {
        return (ServerLevel) super.getLevel();
    }

    @Override
    public ServerLevelPlot getPlot() {
        return (ServerLevelPlot) super.getPlot();
    }

    @Override
    protected LevelPlot makePlot(ChunkPos min, int chunks, BoundingBox3dc blocks) {
        return new ServerLevelPlot(this, min, chunks, blocks);
    }

    /** The players the level's tracking system sends this ship to. */
    public Set<UUID> getTrackingPlayers() {
        return trackingPlayers;
    }

    /** The pose last sent to the tracking players. */
    public Pose3d lastNetworkedPose() {
        return lastNetworkedPose;
    }

    /** The ship's mass: a unit for each solid block of its plot; invalid with none. */
    public MassTracker getMassTracker() {
        BoundingBox3ic box = getPlot().getBoundingBox();
        int solid = 0;
        for (BlockPos pos : BlockPos.betweenClosed(box.minX(), box.minY(), box.minZ(), box.maxX(), box.maxY(), box.maxZ())) {
            if (box != BoundingBox3i.EMPTY && !getLevel().getBlockState(pos).isAir()) {
                solid++;
            }
        }
        return new MassTracker(solid);
    }

    public record MassTracker(double getMass) {
        public boolean isInvalid() {
            return getMass <= 0;
        }
    }

    public SubLevelHeatMapManager getHeatMapManager() {
        return heatMapManager;
    }

    /** The ship's tick; then its heat map floods what was removed and splits off what came apart. */
    @Override
    public void tick() {
        super.tick();
        heatMapManager.step();
        heatMapManager.split();
    }

    /** The id of the ship's body in the physics pipeline, for this run of the game. */
    public int getRuntimeId() {
        return runtimeId;
    }

    public void prePhysicsTickBegin() {
    }

    public void updateMergedMassData(float partialTick) {
    }

    public void prePhysicsTick(SubLevelPhysicsSystem system, PhysicsPipelineBody handle, double timeStep) {
    }

    public void applyQueuedForces(SubLevelPhysicsSystem system, PhysicsPipelineBody handle, double timeStep) {
    }
}
