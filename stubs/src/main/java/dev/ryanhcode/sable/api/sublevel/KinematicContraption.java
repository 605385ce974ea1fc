// Stand-in for Sable's KinematicContraption: a moving contraption that the physics pipeline gives a
// collider; the mod only passes it to the pipeline.
package dev.ryanhcode.sable.api.sublevel;

public interface KinematicContraption {
}
