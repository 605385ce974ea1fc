// Stand-in for Sable's SubLevelPhysicsSystem: the observer of a server level's ships that steps
// their physics pipeline each tick, in substeps (tickPipelinePhysics does the calls in Sable's
// order). Each server container makes one, with a Rapier pipeline.
package dev.ryanhcode.sable.sublevel.system;

import java.util.ArrayList;
import java.util.Collection;

import dev.ryanhcode.sable.api.physics.PhysicsPipeline;
import dev.ryanhcode.sable.api.physics.PhysicsPipelineBody;
import dev.ryanhcode.sable.api.physics.object.ArbitraryPhysicsObject;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelObserver;
import dev.ryanhcode.sable.platform.SableEventPublishPlatform;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import net.minecraft.server.level.ServerLevel;

import org.jetbrains.annotations.Nullable;

public class SubLevelPhysicsSystem implements SubLevelObserver {
    /** The system whose physics runs now, or null. */
    @Nullable
    public static SubLevelPhysicsSystem currentlySteppingSystem;
    /** True while a pipeline's physicsTick runs. */
    public static boolean IN_PHYSICS_STEP;

    private final ServerLevel level;
    private final PhysicsPipeline pipeline;
    private final PhysicsConfig config = new PhysicsConfig();
    private final Collection<ArbitraryPhysicsObject> queuedWakeUps = new ArrayList<>();
    private boolean paused;
    private int currentSubstep;

    public SubLevelPhysicsSystem(ServerLevel level, PhysicsPipeline pipeline) {
        this.level = level;
        this.pipeline = pipeline;
        pipeline.init();
    }

    /** The physics system of the level's container, or null. */
    @Nullable
    public static SubLevelPhysicsSystem get(ServerLevel level) {
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        return container == null ? null : container.physicsSystem();
    }

    /** The level's physics system; throws when it has none. */
    public static SubLevelPhysicsSystem require(ServerLevel level) {
        SubLevelPhysicsSystem system = get(level);
        if (system == null) {
            throw new IllegalStateException("no physics system in " + level.dimension().location());
        }
        return system;
    }

    public ServerLevel getLevel() {
        return level;
    }

    public PhysicsPipeline getPipeline() {
        return pipeline;
    }

    public PhysicsConfig getConfig() {
        return config;
    }

    public boolean getPaused() {
        return paused;
    }

    /** How far through the tick the current substep is, from 0 to 1. */
    public double getPartialPhysicsTick() {
        return (double) currentSubstep / config.substepsPerTick;
    }

    /** The ship's body in the pipeline. */
    public PhysicsPipelineBody getPhysicsHandle(ServerSubLevel subLevel) {
        return subLevel;
    }

    /** Wakes the physics objects at a block; the stand-in keeps none by position. */
    public void wakeUpObjectsAt(int x, int y, int z) {
    }

    @Override
    public void tick(SubLevelContainer container) {
        if (!paused) {
            tickPipelinePhysics((ServerSubLevelContainer) container);
        }
    }

    @Override
    public void onSubLevelAdded(SubLevel subLevel) {
    }

    private void tickPipelinePhysics(ServerSubLevelContainer container) {
        int substeps = config.substepsPerTick;
        double timeStep = 1.0 / 20.0 / substeps;
        pipeline.prePhysicsTicks();
        for (currentSubstep = 0; currentSubstep < substeps; currentSubstep++) {
            currentlySteppingSystem = this;
            try {
                for (ServerSubLevel subLevel : container.getAllSubLevels()) {
                    subLevel.prePhysicsTickBegin();
                }
                for (ServerSubLevel subLevel : container.getAllSubLevels()) {
                    subLevel.updateMergedMassData((float) getPartialPhysicsTick());
                }
                for (ServerSubLevel subLevel : container.getAllSubLevels()) {
                    subLevel.prePhysicsTick(this, getPhysicsHandle(subLevel), timeStep);
                }
                SableEventPublishPlatform.INSTANCE.prePhysicsTick(this, timeStep);
                for (ServerSubLevel subLevel : container.getAllSubLevels()) {
                    subLevel.applyQueuedForces(this, getPhysicsHandle(subLevel), timeStep);
                }
                IN_PHYSICS_STEP = true;
                try {
                    pipeline.physicsTick(timeStep);
                } finally {
                    IN_PHYSICS_STEP = false;
                }
                container.processSubLevelRemovals();
                updateAllPoses(container);
                for (ArbitraryPhysicsObject object : queuedWakeUps) {
                    object.wakeUp();
                }
                queuedWakeUps.clear();
                SableEventPublishPlatform.INSTANCE.postPhysicsTick(this, timeStep);
            } finally {
                currentlySteppingSystem = null;
            }
        }
        pipeline.postPhysicsTicks();
    }

    /** Reads the ships' poses back from the pipeline; the stand-in's pipeline moves no body. */
    private void updateAllPoses(ServerSubLevelContainer container) {
    }

    /** Sable's physics settings. */
    public static class PhysicsConfig {
        public int substepsPerTick = 4;
    }
}
