// Stand-in for Sable's RigidBodyHandle: a ship's body in its level's physics. The stand-in's body
// is the ship's own motion state: its velocities (kept on the ship) and its pose, which teleport
// sets; there is no engine to integrate them.
package dev.ryanhcode.sable.api.physics.handle;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

public final class RigidBodyHandle {
    private final ServerSubLevel ship;

    private RigidBodyHandle(ServerSubLevel ship) {
        this.ship = ship;
    }

    /** The body of the ship, or null once it is removed. */
    @Nullable
    public static RigidBodyHandle of(ServerSubLevel ship) {
        return ship.isRemoved() ? null : new RigidBodyHandle(ship);
    }

    public Vector3d getLinearVelocity(Vector3d dest) {
        return dest.set(ship.latestLinearVelocity);
    }

    public Vector3d getAngularVelocity(Vector3d dest) {
        return dest.set(ship.latestAngularVelocity);
    }

    public void addLinearAndAngularVelocity(Vector3dc linear, Vector3dc angular) {
        ship.latestLinearVelocity.add(linear);
        ship.latestAngularVelocity.add(angular);
    }

    public void teleport(Vector3dc position, Quaterniondc orientation) {
        ship.logicalPose().position().set(position);
        ship.logicalPose().orientation().set(orientation);
    }
}
