// Stand-in for Sable's PhysicsConstraintHandle: a joint between two bodies in the physics pipeline.
package dev.ryanhcode.sable.api.physics.constraint;

public interface PhysicsConstraintHandle {
    boolean isValid();
}
