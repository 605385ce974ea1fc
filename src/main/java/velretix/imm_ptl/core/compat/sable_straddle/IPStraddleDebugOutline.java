/*
 * The debug outline of straddle sessions (/ip_aeronautics straddle debug on): every 10 ticks each
 * session's portal opening is traced with particles in the ship's level, and the ship's world box
 * is marked at its corners, so both can be seen while the ship crosses.
 */
package velretix.imm_ptl.core.compat.sable_straddle;

import dev.ryanhcode.sable.companion.math.BoundingBox3dc;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.phys.Vec3;

import velretix.imm_ptl.core.portal.Portal;

public final class IPStraddleDebugOutline {
    /** Ticks between two outlines. */
    private static final long PERIOD = 10;
    /** Particles along each block of an edge. */
    private static final int PER_BLOCK = 2;

    private IPStraddleDebugOutline() {
    }

    public static void draw(long gameTime) {
        if (gameTime % PERIOD != 0) {
            return;
        }
        IPStraddleSessions.forEach(session -> {
            Portal portal = session.portal;
            Vec3 w = portal.getAxisW().scale(portal.getWidth() / 2);
            Vec3 h = portal.getAxisH().scale(portal.getHeight() / 2);
            Vec3 o = portal.getOriginPos();
            Vec3[] corners = {o.subtract(w).subtract(h), o.add(w).subtract(h), o.add(w).add(h), o.subtract(w).add(h)};
            for (int i = 0; i < 4; i++) {
                Vec3 from = corners[i];
                Vec3 to = corners[(i + 1) % 4];
                int steps = Math.max(1, (int) Math.ceil(from.distanceTo(to) * PER_BLOCK));
                for (int s = 0; s <= steps; s++) {
                    Vec3 p = from.lerp(to, (double) s / steps);
                    session.source.sendParticles(ParticleTypes.REVERSE_PORTAL, p.x, p.y, p.z, 1, 0, 0, 0, 0);
                }
            }
            BoundingBox3dc box = session.ship.boundingBox();
            for (int corner = 0; corner < 8; corner++) {
                session.source.sendParticles(ParticleTypes.REVERSE_PORTAL,
                    (corner & 1) == 0 ? box.minX() : box.maxX(),
                    (corner & 2) == 0 ? box.minY() : box.maxY(),
                    (corner & 4) == 0 ? box.minZ() : box.maxZ(), 1, 0, 0, 0, 0);
            }
        });
    }
}
