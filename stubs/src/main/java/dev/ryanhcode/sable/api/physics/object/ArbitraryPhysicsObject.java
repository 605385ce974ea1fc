// Stand-in for Sable's ArbitraryPhysicsObject: a physics object that is not a ship, woken when
// something near it changes.
package dev.ryanhcode.sable.api.physics.object;

public interface ArbitraryPhysicsObject {
    void wakeUp();
}
