// Stand-in for Simulated's physics staff item: only its reach.
package dev.simulated_team.simulated.content.physics_staff;

public final class PhysicsStaffItem {
    /** How far the staff reaches, in blocks. */
    public static final double RANGE = 32.0;

    private PhysicsStaffItem() {
    }
}
