/*
 * The rigid part of a portal's map: a point p goes to dest + R(p - origin). IPPortalSimilarity
 * adds the portal's uniform scale on top.
 */
package velretix.imm_ptl.core.compat.sable_straddle;

import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.companion.math.Pose3dc;

import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;
import org.joml.Quaterniondc;
import org.joml.Vector3d;

import velretix.imm_ptl.core.portal.Portal;
import velretix.q_misc_util.my_util.DQuaternion;

public record IPPortalIsometry(Vec3 origin, Vec3 dest, Quaterniondc rotation) {
    public static final IPPortalIsometry IDENTITY = new IPPortalIsometry(Vec3.ZERO, Vec3.ZERO, new Quaterniond());

    /**
     * The portal's map without its scale: from its origin to its destination, turned by its
     * rotation.
     */
    public static IPPortalIsometry of(Portal portal) {
        DQuaternion r = portal.getRotationD();
        return new IPPortalIsometry(portal.getOriginPos(), portal.getDestPos(), new Quaterniond(r.x, r.y, r.z, r.w).normalize());
    }

    /**
     * The vector turned by the rotation.
     */
    public Vec3 mapVec(Vec3 v) {
        Vector3d turned = rotation.transform(new Vector3d(v.x, v.y, v.z));
        return new Vec3(turned.x, turned.y, turned.z);
    }

    public Vec3 mapPoint(Vec3 p) {
        return dest.add(mapVec(p.subtract(origin)));
    }

    public Vec3 unmapPoint(Vec3 q) {
        return inverse().mapPoint(q);
    }

    public IPPortalIsometry inverse() {
        return new IPPortalIsometry(dest, origin, new Quaterniond(rotation).conjugate());
    }

    /**
     * This map, then the next one.
     */
    public IPPortalIsometry then(IPPortalIsometry next) {
        return new IPPortalIsometry(origin, next.mapPoint(dest), new Quaterniond(next.rotation).mul(rotation));
    }

    public Quaterniond mapOrientation(Quaterniondc orientation) {
        return new Quaterniond(rotation).mul(orientation);
    }

    /**
     * A new pose: the position mapped as a point, the orientation turned; scale and rotation point
     * stay.
     */
    public Pose3d mapPose(Pose3dc pose) {
        return movedPose(pose, this);
    }

    public Pose3d unmapPose(Pose3dc pose) {
        return movedPose(pose, inverse());
    }

    private static Pose3d movedPose(Pose3dc pose, IPPortalIsometry map) {
        Pose3d out = new Pose3d(pose);
        Vec3 position = map.mapPoint(new Vec3(pose.position().x(), pose.position().y(), pose.position().z()));
        out.position().set(position.x, position.y, position.z);
        out.orientation().set(map.mapOrientation(pose.orientation()));
        return out;
    }

    /**
     * Where the world origin goes: dest - R(origin).
     */
    public Vec3 translation() {
        return mapPoint(Vec3.ZERO);
    }
}
