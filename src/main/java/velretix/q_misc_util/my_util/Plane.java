/*
 * A plane through a point with a normal, used as a clipping plane when drawing through portals.
 * The normal is kept as given, unnormalised, and may be zero (such a plane has no positive side).
 */
package velretix.q_misc_util.my_util;

import net.minecraft.world.phys.Vec3;

/**
 * The plane through {@code pos} with the given normal; its positive side is where the normal
 * points.
 */
public record Plane(Vec3 pos, Vec3 normal) {
    /**
     * Whether (p - pos) · normal is above 0.
     */
    public boolean isPointOnPositiveSide(Vec3 p) {
        return p.subtract(pos).dot(normal) > 0;
    }
}
