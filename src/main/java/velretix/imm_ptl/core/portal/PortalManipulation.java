/*
 * Static helpers that place portals. The orientation convention shared by the whole mod: a
 * portal's orientation quaternion turns the unit X axis to its width axis, unit Y to its height
 * axis and unit Z to its normal, axisW × axisH.
 */
package velretix.imm_ptl.core.portal;

import java.util.function.Predicate;

import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3d;
import org.joml.Quaterniond;

import velretix.q_misc_util.my_util.DQuaternion;

public final class PortalManipulation {
    private static final double EPSILON = 1.0e-3;
    
    private PortalManipulation() {
    }
    
    /**
     * The orientation whose width and height axes are the given ones (unit and orthogonal; small
     * errors are evened out: axisW keeps its direction and axisH is made orthogonal to it).
     */
    public static DQuaternion getPortalOrientationQuaternion(Vec3 axisW, Vec3 axisH) {
        Vec3 w = axisW.normalize();
        Vec3 n = w.cross(axisH).normalize();
        Vec3 h = n.cross(w);
        // JOML's constructor takes the matrix column by column: the images of X, Y and Z.
        Matrix3d basis = new Matrix3d(w.x, w.y, w.z, h.x, h.y, h.z, n.x, n.y, n.z);
        Quaterniond q = new Quaterniond().setFromNormalized(basis);
        return new DQuaternion(q.x, q.y, q.z, q.w);
    }
    
    /**
     * The loaded portal at the same place with the same destination, facing the other way.
     */
    @Nullable
    public static Portal findFlippedPortal(Portal portal) {
        return findNear(portal.level(), portal.getOriginPos(), portal, p ->
            p.getDestDim() == portal.getDestDim()
                && p.getDestPos().distanceTo(portal.getDestPos()) < EPSILON
                && p.getNormal().dot(portal.getNormal()) < -1 + EPSILON);
    }
    
    /**
     * The loaded portal at the destination that leads back and faces the way content leaves.
     */
    @Nullable
    public static Portal findReversePortal(Portal portal) {
        Level dest = portal.getDestinationWorld();
        return dest == null ? null : findNear(dest, portal.getDestPos(), portal, p -> Portal.isReversePortal(portal, p));
    }
    
    /**
     * The loaded portal at the destination that leads back and faces away from the reverse one.
     */
    @Nullable
    public static Portal findParallelPortal(Portal portal) {
        Level dest = portal.getDestinationWorld();
        return dest == null ? null : findNear(dest, portal.getDestPos(), portal, p ->
            p.getDestDim() == portal.level().dimension()
                && p.getDestPos().distanceTo(portal.getOriginPos()) < EPSILON
                && p.getNormal().dot(portal.getContentDirection()) < -1 + EPSILON);
    }
    
    @Nullable
    private static Portal findNear(Level level, Vec3 pos, Portal except, Predicate<Portal> match) {
        AABB box = new AABB(pos, pos).inflate(EPSILON);
        for (Portal candidate : level.getEntitiesOfClass(Portal.class, box.inflate(1), p -> p != except && !p.isRemoved())) {
            if (candidate.getOriginPos().distanceTo(pos) < EPSILON && match.test(candidate)) {
                return candidate;
            }
        }
        return null;
    }
}
