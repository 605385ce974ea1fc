/*
 * A double-precision quaternion (x, y, z, w) used for portal orientations and rotations. Unit
 * quaternions turn vectors by q v q*; hamiltonProduct composes them so that a.hamiltonProduct(b)
 * turns by b first and then by a. q and -q stand for the same rotation, and isClose treats them
 * alike. Saved as a compound tag with the four components.
 */
package velretix.q_misc_util.my_util;

import java.util.Locale;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

/**
 * An immutable quaternion of doubles; as a rotation it should be of unit length.
 */
public final class DQuaternion {
    /** The rotation that turns nothing. */
    public static final DQuaternion identity = new DQuaternion(0, 0, 0, 1);
    
    public final double x;
    public final double y;
    public final double z;
    public final double w;
    
    public DQuaternion(double x, double y, double z, double w) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.w = w;
    }
    
    public double getX() {
        return x;
    }
    
    public double getY() {
        return y;
    }
    
    public double getZ() {
        return z;
    }
    
    public double getW() {
        return w;
    }
    
    /**
     * The rotation by the given angle about the axis (right-handed; the axis need not be unit).
     */
    public static DQuaternion rotationByDegrees(Vec3 axis, double degrees) {
        Vec3 a = axis.normalize();
        double half = Math.toRadians(degrees) / 2;
        double s = Math.sin(half);
        return new DQuaternion(a.x * s, a.y * s, a.z * s, Math.cos(half));
    }
    
    /**
     * Whether the two stand for about the same rotation: every component within eps of the other
     * one's, or of its negation, since q and -q turn alike.
     */
    public static boolean isClose(DQuaternion a, DQuaternion b, double eps) {
        boolean same = Math.abs(a.x - b.x) <= eps && Math.abs(a.y - b.y) <= eps
            && Math.abs(a.z - b.z) <= eps && Math.abs(a.w - b.w) <= eps;
        boolean negated = Math.abs(a.x + b.x) <= eps && Math.abs(a.y + b.y) <= eps
            && Math.abs(a.z + b.z) <= eps && Math.abs(a.w + b.w) <= eps;
        return same || negated;
    }
    
    /**
     * this · other: as rotations, other is applied first and then this.
     */
    public DQuaternion hamiltonProduct(DQuaternion o) {
        return new DQuaternion(
            w * o.x + x * o.w + y * o.z - z * o.y,
            w * o.y - x * o.z + y * o.w + z * o.x,
            w * o.z + x * o.y - y * o.x + z * o.w,
            w * o.w - x * o.x - y * o.y - z * o.z
        );
    }
    
    /**
     * (-x, -y, -z, w): the inverse rotation of a unit quaternion.
     */
    public DQuaternion getConjugated() {
        return new DQuaternion(-x, -y, -z, w);
    }
    
    /**
     * The vector turned by this unit quaternion (q v q*).
     */
    public Vec3 rotate(Vec3 v) {
        // t = 2 (u × v); v' = v + w t + u × t, with u = (x, y, z).
        double tx = 2 * (y * v.z - z * v.y);
        double ty = 2 * (z * v.x - x * v.z);
        double tz = 2 * (x * v.y - y * v.x);
        return new Vec3(
            v.x + w * tx + (y * tz - z * ty),
            v.y + w * ty + (z * tx - x * tz),
            v.z + w * tz + (x * ty - y * tx)
        );
    }
    
    /**
     * A new float quaternion with the same components.
     */
    public Quaternionf toMcQuaternion() {
        return new Quaternionf((float) x, (float) y, (float) z, (float) w);
    }
    
    /**
     * The components under the keys "x", "y", "z" and "w".
     */
    public CompoundTag toTag() {
        CompoundTag tag = new CompoundTag();
        tag.putDouble("x", x);
        tag.putDouble("y", y);
        tag.putDouble("z", z);
        tag.putDouble("w", w);
        return tag;
    }
    
    /**
     * Reads what toTag writes; a tag without "w" reads w as 1, so an empty tag is the identity.
     */
    public static DQuaternion fromTag(CompoundTag tag) {
        return new DQuaternion(
            tag.getDouble("x"), tag.getDouble("y"), tag.getDouble("z"),
            tag.contains("w") ? tag.getDouble("w") : 1
        );
    }
    
    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof DQuaternion q
            && Double.compare(q.x, x) == 0 && Double.compare(q.y, y) == 0
            && Double.compare(q.z, z) == 0 && Double.compare(q.w, w) == 0;
    }
    
    @Override
    public int hashCode() {
        int h = Double.hashCode(x);
        h = 31 * h + Double.hashCode(y);
        h = 31 * h + Double.hashCode(z);
        return 31 * h + Double.hashCode(w);
    }
    
    /**
     * The components, then the rotation as an angle about an axis.
     */
    @Override
    public String toString() {
        double sin = Math.sqrt(x * x + y * y + z * z);
        double degrees = Math.toDegrees(2 * Math.atan2(sin, w));
        String axis = sin < 1e-12 ? "none" : String.format(Locale.ROOT, "(%.4f, %.4f, %.4f)", x / sin, y / sin, z / sin);
        return String.format(Locale.ROOT, "DQuaternion(x=%s, y=%s, z=%s, w=%s; %.3f deg about %s)", x, y, z, w, degrees, axis);
    }
}
