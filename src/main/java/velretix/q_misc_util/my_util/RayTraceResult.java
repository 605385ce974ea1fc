/*
 * Where a segment hits a portal: the hit point, how far along the segment it lies, and the normal
 * of the plane that was hit.
 */
package velretix.q_misc_util.my_util;

import net.minecraft.world.phys.Vec3;

/**
 * A ray hit. {@code fraction} is the hit's share of the way from the segment's start (0) to its
 * end (1); {@code surfaceNormal} is the normal of the hit plane.
 */
public record RayTraceResult(Vec3 hitPos, double fraction, Vec3 surfaceNormal) {
}
