/*
 * Places the straddle image body in the destination physics scene relative to one or two carrier
 * sub-levels, and converts region cuboids into a carrier's local frame. It also carries linear and
 * angular velocity across a portal map. `sendAnchor` reads a session's mount, portal map and image
 * handle, and updates the session's `scaledImage` flag so the next call knows whether the previous
 * send was scaled. `handoffVelocity` removes the source carrier's motion, maps what remains
 * through the portal, then adds the destination carrier's motion.
 */
package velretix.imm_ptl.core.compat.sable_straddle;

import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import garleto.rapier.RapierExt;

import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;
import org.joml.Quaterniondc;
import org.joml.Vector3d;

import velretix.imm_ptl.core.compat.ship_portals.IPShipPortalAnchors;

/**
 * Mounted-path math: anchor frames for the straddle image and velocity handoff across a portal.
 *
 * <p>Stateless outside the rapier calls; all placement state stays on {@link IPStraddleSessions.Session}.
 */
final class IPMountedStraddle {
    private IPMountedStraddle() {
    }

    /**
     * Sends the straddle image's anchor pose.
     *
     * <p>A composed frame is sent when both ends are sub-levels (ship-to-ship), the
     * single-carrier frame otherwise.
     */
    static void sendAnchor(IPStraddleSessions.Session session, long destScene) {
        IPShipPortalAnchors.Mount mount = session.mount;
        // Nothing is sent without a mount, with scene id 0, or with a negative image handle.
        if (mount == null || destScene == 0 || session.imageHandle < 0) {
            return;
        }
        IPPortalSimilarity iso = session.map;
        // Stays on the scaled calls for one more send after the map stops being scaled.
        boolean scaled = iso.isScaled() || session.scaledImage;
        session.scaledImage = iso.isScaled();

        // Ship-to-ship case. The translation is the source position mapped through the portal,
        // minus the destination position, rotated into the destination frame. The rotation is
        // destination-inverse × portal rotation × source rotation, so the anchor is expressed in
        // the destination carrier's frame.
        if (mount.source() != null && mount.destination() != null) {
            Pose3dc src = mount.source().logicalPose();
            Pose3dc dst = mount.destination().logicalPose();
            // The conjugate serves as the inverse, which holds only for a unit quaternion
            // orientation.
            Quaterniond dstInv = new Quaterniond(dst.orientation()).conjugate();
            Vector3d t = dstInv.transform(toVector(iso.mapPoint(toVec3(new Vector3d(src.position())))
                .subtract(toVec3(new Vector3d(dst.position())))));
            Quaterniond q = new Quaterniond(dstInv).mul(iso.rotation())
                .mul(src.orientation()).normalize();
            if (scaled) {
                RapierExt.setImageAnchorBetweenScaled(destScene, session.imageHandle,
                    mount.source().getRuntimeId(), mount.destination().getRuntimeId(),
                    t.x, t.y, t.z, q.x, q.y, q.z, q.w, iso.scale());
            } else {
                RapierExt.setImageAnchorBetween(destScene, session.imageHandle,
                    mount.source().getRuntimeId(), mount.destination().getRuntimeId(),
                    t.x, t.y, t.z, q.x, q.y, q.z, q.w);
            }
            return;
        }

        // Single-carrier case. When the mount has no source, the destination is used, so at least
        // one of the two must be present.
        boolean carrierIsSource = mount.source() != null;
        ServerSubLevel carrier = carrierIsSource ? mount.source() : mount.destination();
        Pose3dc pose = carrier.logicalPose();
        Vec3 carrierPos = new Vec3(pose.position().x(), pose.position().y(), pose.position().z());
        Quaterniondc carrierRotation = pose.orientation();

        Vec3 anchorTranslation;
        Quaterniond anchorRotation;
        if (carrierIsSource) {
            // Carrier at the source: its pose mapped through the portal.
            anchorTranslation = iso.mapPoint(carrierPos);
            anchorRotation = new Quaterniond(iso.rotation()).mul(carrierRotation);
        } else {
            // Carrier at the destination: the portal map expressed in the carrier's local frame.
            Quaterniond inv = new Quaterniond(carrierRotation).conjugate();
            // `mapPoint(Vec3.ZERO)` is the image of the world origin under the map. Its offset
            // from the carrier is rotated into carrier-local coordinates.
            Vector3d tInCarrier = inv.transform(toVector(iso.mapPoint(Vec3.ZERO).subtract(carrierPos)));
            anchorTranslation = new Vec3(tInCarrier.x, tInCarrier.y, tInCarrier.z);
            // `inv` is changed in place here, which is harmless because it is not read again.
            anchorRotation = inv.mul(iso.rotation());
        }
        // Normalizing keeps the product a unit quaternion before its components are sent.
        anchorRotation.normalize();

        // Mode tells the physics call which end the carrier is on: 0 for the source, 1 for the
        // destination.
        int mode = carrierIsSource ? 0 : 1;
        if (scaled) {
            RapierExt.setImageAnchorScaled(destScene, session.imageHandle,
                carrier.getRuntimeId(), mode,
                anchorTranslation.x, anchorTranslation.y, anchorTranslation.z,
                anchorRotation.x, anchorRotation.y, anchorRotation.z, anchorRotation.w, iso.scale());
        } else {
            RapierExt.setImageAnchor(destScene, session.imageHandle, carrier.getRuntimeId(), mode,
                anchorTranslation.x, anchorTranslation.y, anchorTranslation.z,
                anchorRotation.x, anchorRotation.y, anchorRotation.z, anchorRotation.w);
        }
    }

    /**
     * Returns a copy of {@code regions} (16 values per cuboid) expressed in {@code carrier}'s
     * local frame: each cuboid's first three values are moved and rotated into that frame, and
     * the vectors at offsets 3, 6 and 10 are rotated into it.
     */
    static double[] toCarrierFrame(ServerSubLevel carrier, double[] regions) {
        Pose3dc pose = carrier.logicalPose();
        Quaterniond inv = new Quaterniond(pose.orientation()).conjugate();
        // The clone leaves the caller's array unchanged. A tail shorter than 16 values is copied
        // as is; with length 40, cuboids start at 0 and 16, and values 32–39 stay untouched.
        double[] out = regions.clone();
        Vector3d v = new Vector3d();
        for (int i = 0; i + 16 <= out.length; i += 16) {
            // Only the position is translated before rotation. The triples at offsets 3, 6 and 10
            // are rotated only, and offsets 9 and 13–15 pass through unchanged.
            inv.transform(v.set(out[i] - pose.position().x(), out[i + 1] - pose.position().y(),
                out[i + 2] - pose.position().z()));
            out[i] = v.x;
            out[i + 1] = v.y;
            out[i + 2] = v.z;
            rotate(inv, out, i + 3, v);
            rotate(inv, out, i + 6, v);
            rotate(inv, out, i + 10, v);
        }
        return out;
    }

    /**
     * This writes the rotated triple back in place, reusing the caller's scratch vector so no new
     * vector is allocated per triple.
     */
    private static void rotate(Quaterniondc rotation, double[] data, int at, Vector3d scratch) {
        rotation.transform(scratch.set(data[at], data[at + 1], data[at + 2]));
        data[at] = scratch.x;
        data[at + 1] = scratch.y;
        data[at + 2] = scratch.z;
    }

    /**
     * Carries velocities across the portal: the source carrier's velocity at {@code position}
     * is removed, the rest is mapped through {@code map}, and the destination carrier's velocity
     * at {@code arrival} is added back.
     */
    static Vector3d[] handoffVelocity(IPShipPortalAnchors.Mount mount, IPPortalSimilarity map,
                                      Vec3 position, Vec3 arrival,
                                      Vector3d velocity, Vector3d angularVelocity) {
        // Copies are taken so the caller's velocity vectors are not modified.
        Vector3d movingVel = new Vector3d(velocity);
        Vector3d movingAngVel = new Vector3d(angularVelocity);
        if (mount.source() != null) {
            Vector3d[] carrier = velocityOf(mount.source());
            // This removes the velocity the source carrier gives a point at `position`, leaving
            // only motion relative to the carrier.
            movingVel.sub(pointVelocity(carrier[0], carrier[1],
                new Vector3d(mount.source().logicalPose().position()), position));
            movingAngVel.sub(carrier[1]);
        }
        // Linear velocity goes through `mapDisplacement` and angular velocity through
        // `mapDirection`, so each uses the map's own rule for that kind of vector.
        Vector3d movingVelAtTarget = toVector(map.mapDisplacement(toVec3(movingVel)));
        Vector3d movingAngVelAtTarget = toVector(map.mapDirection(toVec3(movingAngVel)));
        if (mount.destination() != null) {
            Vector3d[] carrier = velocityOf(mount.destination());
            // The destination carrier's velocity at the `arrival` point is added, so the object
            // keeps moving with its new carrier.
            movingVelAtTarget.add(pointVelocity(carrier[0], carrier[1],
                new Vector3d(mount.destination().logicalPose().position()), arrival));
            movingAngVelAtTarget.add(carrier[1]);
        }
        return new Vector3d[]{movingVelAtTarget, movingAngVelAtTarget};
    }

    /** {@code {linear, angular}} velocities of a carrier, zeroes for a missing body. */
    private static Vector3d[] velocityOf(ServerSubLevel carrier) {
        // Without a rigid body, both velocities stay zero, so a carrier with no body adds or
        // removes nothing.
        RigidBodyHandle body = RigidBodyHandle.of(carrier);
        Vector3d linear = new Vector3d();
        Vector3d angular = new Vector3d();
        if (body != null) {
            body.getLinearVelocity(linear);
            body.getAngularVelocity(angular);
        }
        return new Vector3d[]{linear, angular};
    }

    /** Velocity of a point carried by a rigid body: linear + angular x (point - com). */
    private static Vector3d pointVelocity(Vector3d linear, Vector3d angular, Vector3d com, Vec3 point) {
        // For example, angular (0,1,0) with r = (1,0,0) gives a cross product of (0,0,-1), which
        // is then added to the linear velocity.
        Vector3d r = new Vector3d(point.x - com.x, point.y - com.y, point.z - com.z);
        return new Vector3d(angular).cross(r).add(linear);
    }

    private static Vector3d toVector(Vec3 v) {
        return new Vector3d(v.x, v.y, v.z);
    }

    private static Vec3 toVec3(Vector3d v) {
        return new Vec3(v.x, v.y, v.z);
    }
}
