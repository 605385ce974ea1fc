// Stand-in for Sable's PhysicsConstraintConfiguration: what kind of joint to make between two
// bodies; the stand-in's configuration makes the joint's handle.
package dev.ryanhcode.sable.api.physics.constraint;

import dev.ryanhcode.sable.api.physics.PhysicsPipelineBody;

import org.jetbrains.annotations.Nullable;

public interface PhysicsConstraintConfiguration<T extends PhysicsConstraintHandle> {
    /** The handle of a new joint between the bodies (null = the world). */
    T createHandle(@Nullable PhysicsPipelineBody bodyA, @Nullable PhysicsPipelineBody bodyB);
}
