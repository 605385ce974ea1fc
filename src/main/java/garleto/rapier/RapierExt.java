/*
 * Declares the Java entry points for native extensions to the Rapier physics backend, and gives
 * callers a way to find the scene those natives act on. sceneHandle resolves a level to a scene
 * handle, and every native takes that handle first. Image colliders are created with a long
 * handle, then posed, anchored, clipped and finally removed through it. Portal rims follow the
 * same create, update and remove cycle, but with an int handle. Region data travels as flat double
 * arrays packed in fixed-size blocks.
 */
package garleto.rapier;

import dev.ryanhcode.sable.physics.impl.rapier.Rapier3D;
import dev.ryanhcode.sable.physics.impl.rapier.RapierPhysicsPipeline;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;

import net.minecraft.server.level.ServerLevel;

import org.jetbrains.annotations.ApiStatus;

import velretix.imm_ptl.core.compat.sable_physics.IPPhysicsBackend;

/**
 * Native extensions on the Rapier physics backend. Every native takes the
 * scene handle returned by {@link #sceneHandle(ServerLevel)}.
 */
@ApiStatus.Internal
public final class RapierExt {

    /** Number of doubles per clip region in the packed region arrays. */
    public static final int CLIP_REGION_DOUBLES = 16;

    /**
     * Two-valued int code, 0 or 1, telling whether the carrier is on the source side or the
     * destination side.
     */
    public static final int ANCHOR_CARRIER_IS_SOURCE = 0;
    public static final int ANCHOR_CARRIER_IS_DESTINATION = 1;

    /**
     * Never instantiated; every member is static.
     */
    private RapierExt() {
    }

    /**
     * Rapier scene handle of the level, or {@code 0} if the own physics backend
     * is not active, the level has no Rapier pipeline, or no scene exists yet.
     */
    public static long sceneHandle(ServerLevel level) {
        // Checked first, so no physics-system lookup happens while another backend is in use.
        if (!IPPhysicsBackend.isOwnBackendActive()) {
            return 0L;
        }
        // A null system and a non-Rapier pipeline both yield 0, so callers cannot tell any of the
        // "no scene" cases apart.
        SubLevelPhysicsSystem system = SubLevelPhysicsSystem.get(level);
        if (system == null || !(system.getPipeline() instanceof RapierPhysicsPipeline)) return 0L;
        try {
            // Only IllegalStateException is caught; any other exception from the lookup reaches
            // the caller.
            return Rapier3D.getSceneHandle(level);
        } catch (IllegalStateException never_created) {
            // thrown when the level has no scene yet
            return 0L;
        }
    }

    /**
     * Takes nothing but the scene handle.
     */
    public static native void stepChartOnly(long scene);

    /**
     * The data array holds regions in blocks of CLIP_REGION_DOUBLES, so three regions need 48
     * doubles.
     */
    public static native void setClipRegions(long scene, int charts, double[] data);

    // ── image colliders ──
    public static native long createImageCollider(long scene, int isImaginary, double tx, double ty,
                                                  double tz, double width, double height,
                                                  double depth, double sign);

    /**
     * Takes scaleX and scaleZ where the unscaled create takes a sign.
     */
    public static native long createScaledImageCollider(long scene, int isImaginary, double tx, double ty,
                                                        double tz, double width, double height,
                                                        double depth, double scaleX, double scaleZ);

    /**
     * Unlike setImagePrefix, this takes scale factors but no ceiling argument.
     */
    public static native void setImagePrefixScaled(long scene, long handle, double width, double height,
                                                   double depth, double sign, double scaleX, double scaleZ,
                                                   double apexProjected, double floor);

    /**
     * Takes an explicit ceiling along with the floor and projected apex.
     */
    public static native void setImagePrefix(long scene, long handle, double width, double height,
                                             double depth, double sign, double apexProjected, double floor,
                                             double ceiling);

    /**
     * Needs the isImaginary flag as well as the handle, so callers must keep both from creation.
     */
    public static native void removeImageCollider(long scene, int isImaginary, long handle);

    /**
     * Like setClipRegions, the regions array is packed in blocks of CLIP_REGION_DOUBLES doubles.
     */
    public static native void setImageClipRegions(long scene, int isImaginary, long handle, double[] regions);

    // ── anchored image pose updates ──
    public static native void setImageAnchor(long scene, long handle, int isInverse, int anchor,
                                             double lx, double ly, double lz, double ax, double ay,
                                             double az, double clip);

    /**
     * Has the same parameter list as setImageAnchor, so only the method name tells the two apart.
     */
    public static native void setImageAnchorBetween(long scene, long handle, int isInverse,
                                                    int anchor, double lx, double ly, double lz,
                                                    double ax, double ay, double az, double clip);

    /**
     * Replaces the trailing clip argument of setImageAnchor with scaleX and scaleZ.
     */
    public static native void setImageAnchorScaled(long scene, long handle, int isInverse,
                                                   int anchor, double lx, double ly, double lz,
                                                   double ax, double ay, double az,
                                                   double scaleX, double scaleZ);

    /**
     * Takes the scaled parameter list of setImageAnchorScaled under the Between variant.
     */
    public static native void setImageAnchorBetweenScaled(long scene, long handle, int isInverse,
                                                          int anchor, double lx, double ly,
                                                          double lz, double ax, double ay, double az,
                                                          double scaleX, double scaleZ);

    /**
     * Here isInverse comes before handle, the reverse of the other anchored setters, so arguments
     * are easy to swap by mistake.
     */
    public static native void setAnchoredClipRegions(long scene, int isInverse, long handle,
                                                     int anchor, double[] localRegions);

    // ── portal rim collision ──
    public static native int createPortalRim(long scene, double halfWidth, double halfHeight,
                                             double thickness, double margin);

    /**
     * The rotation is a quaternion passed in x, y, z, w order, with w last.
     */
    public static native void setPortalRimTransform(long scene, int rim, double x, double y, double z,
                                                    double qx, double qy, double qz, double qw);

    /**
     * Takes a local position and a quaternion relative to the given anchor, instead of a world
     * transform.
     */
    public static native void setPortalRimAnchor(long scene, int rim, int anchor, double lx, double ly,
                                                 double lz, double qx, double qy, double qz, double qw);

    /**
     * Rim handles are ints from createPortalRim, unlike the long image-collider handles.
     */
    public static native void removePortalRim(long scene, int rim);

    /**
     * The boolean lets a pairing be switched on or back off with the same call.
     */
    public static native void setBodyPairExclusion(long scene, int bodyA, int bodyB, boolean excluded);

}
