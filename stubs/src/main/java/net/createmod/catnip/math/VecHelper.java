// Stand-in for Catnip's VecHelper: only the rotation of a vector about an axis, by degrees.
package net.createmod.catnip.math;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;

public final class VecHelper {
    private VecHelper() {
    }

    /** {@code vec} turned by {@code degrees} about the axis through the origin (right-handed). */
    public static Vec3 rotate(Vec3 vec, double degrees, Direction.Axis axis) {
        double rad = Math.toRadians(degrees);
        double sin = Math.sin(rad);
        double cos = Math.cos(rad);
        return switch (axis) {
            case X -> new Vec3(vec.x, vec.y * cos - vec.z * sin, vec.y * sin + vec.z * cos);
            case Y -> new Vec3(vec.x * cos + vec.z * sin, vec.y, vec.z * cos - vec.x * sin);
            case Z -> new Vec3(vec.x * cos - vec.y * sin, vec.x * sin + vec.y * cos, vec.z);
        };
    }
}
