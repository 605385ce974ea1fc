// Stand-in for Sable's RapierVoxelColliderBakery: turns a level's blocks into Rapier colliders.
// The stand-in has no engine to hand colliders to, so it holds nothing.
package dev.ryanhcode.sable.physics.impl.rapier.collider;

public class RapierVoxelColliderBakery {
}
