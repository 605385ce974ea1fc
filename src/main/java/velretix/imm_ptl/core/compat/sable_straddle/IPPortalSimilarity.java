/*
 * Carries points, displacements, directions, lengths, orientations and poses through a portal and
 * back, combining its rigid isometry with a uniform scale. A point's offset from the source origin
 * is rotated, multiplied by the scale and added to the destination. Directions and orientations
 * ignore the scale, and every operation falls back to the pure isometry when the scale is exactly
 * 1.
 */
package velretix.imm_ptl.core.compat.sable_straddle;

import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.companion.math.Pose3dc;

import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;
import org.joml.Quaterniondc;

import velretix.imm_ptl.core.portal.Portal;

/**
 * A portal's rigid motion plus its uniform {@linkplain Portal#getScale scale}, applied about the
 * source origin. At {@code scale == 1} the operations are those of {@link #rigid()}.
 */
public record IPPortalSimilarity(IPPortalIsometry rigid, double scale) {
    public static final IPPortalSimilarity IDENTITY =
        new IPPortalSimilarity(IPPortalIsometry.IDENTITY, 1.0);

    public static IPPortalSimilarity of(Portal portal) {
        return new IPPortalSimilarity(IPPortalIsometry.of(portal), portal.getScale());
    }

    public static IPPortalSimilarity rigid(IPPortalIsometry isometry) {
        return new IPPortalSimilarity(isometry, 1.0);
    }

    public Vec3 origin() {
        return rigid.origin();
    }

    public Vec3 dest() {
        return rigid.dest();
    }

    public Quaterniondc rotation() {
        return rigid.rotation();
    }

    /**
     * Exact comparison, so a scale that differs from 1 by any amount counts as scaled.
     */
    public boolean isScaled() {
        return scale != 1.0;
    }

    // ---- Points and displacements --------------------------------------------

    public Vec3 mapPoint(Vec3 p) {
        // Example with identity rotation, origin (0,0,0), dest (10,0,0) and scale 2: the point
        // (1,2,3) maps to (12,4,6).
        return rigid.dest().add(mapDisplacement(p.subtract(rigid.origin())));
    }

    public Vec3 mapDisplacement(Vec3 v) {
        // Rotate, then scale; the translation does not apply.
        var r = rigid.mapVec(v);
        return scale == 1.0 ? r : r.scale(scale);
    }

    public Vec3 mapDirection(Vec3 v) {
        return rigid.mapVec(v);
    }

    /**
     * Scales a length by the portal's scale.
     */
    public double mapLength(double length) {
        return length * scale;
    }

    public Vec3 unmapPoint(Vec3 q) {
        if (scale == 1.0) {
            return rigid.unmapPoint(q);
        }
        // Undoes mapPoint in reverse order: remove dest, inverse-rotate, divide by the scale, add
        // origin. The scale must be non-zero.
        var local = rigid.inverse().mapVec(q.subtract(rigid.dest())).scale(1.0 / scale);
        return rigid.origin().add(local);
    }

    public Vec3 unmapDisplacement(Vec3 v) {
        var r = rigid.inverse().mapVec(v);
        return scale == 1.0 ? r : r.scale(1.0 / scale);
    }

    public Vec3 unmapDirection(Vec3 v) {
        return rigid.inverse().mapVec(v);
    }

    // ---- Orientation and pose ------------------------------------------------

    public Quaterniond mapOrientation(Quaterniondc orientation) {
        return rigid.mapOrientation(orientation);
    }

    public Pose3d mapPose(Pose3dc pose) {
        // The rigid map sets orientation and an unscaled position. When scaled, the position is
        // replaced by mapPoint's result and the pose's own scale is multiplied by the factor.
        var out = rigid.mapPose(pose);
        if (scale != 1.0) {
            var p = mapPoint(new Vec3(pose.position().x(), pose.position().y(), pose.position().z()));
            out.position().set(p.x, p.y, p.z);
            out.scale().mul(scale);
        }
        return out;
    }

    public Pose3d unmapPose(Pose3dc pose) {
        var out = rigid.unmapPose(pose);
        if (scale != 1.0) {
            var p = unmapPoint(new Vec3(pose.position().x(), pose.position().y(), pose.position().z()));
            out.position().set(p.x, p.y, p.z);
            out.scale().mul(1.0 / scale);
        }
        return out;
    }

    // ---- Algebra -------------------------------------------------------------

    public Vec3 translation() {
        // The image of the world origin, i.e. t in p -> R·s·p + t.
        return mapPoint(Vec3.ZERO);
    }

    /**
     * The inverse map, with the inverse rigid part and the reciprocal scale.
     */
    public IPPortalSimilarity inverse() {
        return new IPPortalSimilarity(rigid.inverse(), 1.0 / scale);
    }

    /**
     * Apply this, then {@code next}. When both are unscaled, this is
     * {@link IPPortalIsometry#then} of the rigid parts.
     */
    public IPPortalSimilarity then(IPPortalSimilarity next) {
        if (scale == 1.0 && next.scale == 1.0) {
            return IPPortalSimilarity.rigid(rigid.then(next.rigid));
        }
        // The composite rotation is next.R·R and the scale is the product. Using an isometry with
        // origin zero and dest equal to the image of the world origin gives mapPoint(p) = dest +
        // R·s·p, which matches next.mapPoint(mapPoint(p)).
        var rotation = new Quaterniond(next.rotation()).mul(rotation());
        return new IPPortalSimilarity(new IPPortalIsometry(
            Vec3.ZERO, next.mapPoint(translation()), rotation), scale * next.scale);
    }

    /**
     * Whether two similarities describe the same map, within tolerance.
     */
    public boolean sameAs(IPPortalSimilarity other) {
        // Scale is compared relatively and translation within 1e-5 blocks. Rotations are compared
        // by |dot| because q and -q are the same rotation.
        return Math.abs(scale - other.scale) <= 1e-9 * Math.max(1.0, scale)
            && translation().distanceToSqr(other.translation()) <= 1e-10
            && Math.abs(rotation().dot(other.rotation())) >= 0.9999999999;
    }
}
