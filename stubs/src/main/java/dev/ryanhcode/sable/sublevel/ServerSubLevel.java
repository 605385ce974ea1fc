// Stand-in for Sable's ServerSubLevel: a ship on the server side, with its body in the level's
// physics pipeline. The stand-in has no physics engine, so the per-substep calls move nothing.
package dev.ryanhcode.sable.sublevel;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import dev.ryanhcode.sable.api.physics.PhysicsPipelineBody;
import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;

public class ServerSubLevel extends SubLevel implements PhysicsPipelineBody {
    private static final AtomicInteger NEXT_RUNTIME_ID = new AtomicInteger();

    private final int runtimeId = NEXT_RUNTIME_ID.getAndIncrement();

    public ServerSubLevel(ServerLevel level, UUID uniqueId, ChunkPos plotMin, int plotChunks, BoundingBox3dc plotBounds, Pose3dc pose) {
        super(level, uniqueId, plotMin, plotChunks, plotBounds, pose);
    }

    @Override
    public ServerLevel getLevel() {
        return (ServerLevel) super.getLevel();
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
