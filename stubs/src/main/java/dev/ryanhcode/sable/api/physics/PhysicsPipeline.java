// Stand-in for Sable's PhysicsPipeline: the physics engine of one level, stepped by the level's
// physics system.
package dev.ryanhcode.sable.api.physics;

import dev.ryanhcode.sable.api.sublevel.KinematicContraption;

public interface PhysicsPipeline {
    /** Sets the engine up for the level; called once, when the physics system is made. */
    void init();

    void prePhysicsTicks();

    void physicsTick(double timeStep);

    void postPhysicsTicks();

    /** Wakes a body that sleeps. */
    void wakeUp(PhysicsPipelineBody body);

    /** Gives a contraption its collider in the scene. */
    void add(KinematicContraption contraption);

    /** Takes a contraption's collider out of the scene. */
    void remove(KinematicContraption contraption);
}
