// Stand-in for Sable's KinematicContraption: a moving contraption that the physics pipeline gives a
// collider when it should collide.
package dev.ryanhcode.sable.api.sublevel;

public interface KinematicContraption {
    boolean sable$shouldCollide();
}
