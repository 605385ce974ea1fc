/*
 * Each client tick, checks every particle against the render sessions of its own dimension and
 * moves it into the destination world through the first session it has passed, mapping its
 * position, previous position and motion through the session map. A particle qualifies only on the
 * positive side of the aperture plane, inside the aperture rectangle widened by APERTURE_MARGIN,
 * and either carried by the session's ship or inside the ship's bounding box grown by SHIP_MARGIN.
 */
package velretix.imm_ptl.core.compat.sable_straddle.client;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.mixinterface.particle.ParticleExtension;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.List;
import java.util.Queue;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;

import velretix.imm_ptl.core.ClientWorldLoader;
import velretix.imm_ptl.core.compat.sable_straddle.IPPortalSimilarity;
import velretix.imm_ptl.core.ducks.IEParticleManager;
import velretix.imm_ptl.core.mixin.client.particle.IEParticle;

/**
 * Moves particles that have crossed an active straddle aperture, near or carried by its ship,
 * into the destination client world through the aperture's map.
 */
public final class IPStraddleParticles {

	/**
	 * Extra reach in blocks on each side of the aperture; a half width of 1.5 accepts up to 2.0
	 * along axisW.
	 */
	private static final double APERTURE_MARGIN = 0.5;
	/** How far around the ship's bounding box an untracked particle is still moved. */
	private static final double SHIP_MARGIN = 2.0;

	private IPStraddleParticles() {
	}

	public static void tick() {
		// Cheap check before building the session list.
		if (IPStraddleClientSessions.isEmpty()) {
			return;
		}
		List<IPStraddleClientSessions.Session> sessions = IPStraddleClientSessions.renderSessions();
		if (sessions.isEmpty()) {
			return;
		}
		for (Queue<Particle> queue : ((IEParticleManager) Minecraft.getInstance().particleEngine)
				.ip_getParticles().values()) {
			for (Particle particle : queue) {
				ClientLevel level = ((IEParticle) particle).portal_getWorld();
				for (IPStraddleClientSessions.Session session : sessions) {
					// Stops after the first move so a particle crosses at most once per tick.
					if (session.shipDim().equals(level.dimension()) && moveThrough(particle, level, session)) {
						break;
					}
				}
			}
		}
	}

	private static boolean moveThrough(Particle particle, ClientLevel from, IPStraddleClientSessions.Session session) {
		Vec3 center = particle.getBoundingBox().getCenter();
		Vec3 plane = center.subtract(session.origin());
		// Particles on the plane or behind it, against the normal, stay where they are.
		if (plane.dot(session.normal()) <= 0.0) {
			return false;
		}
		// Distance from the aperture center along each in-plane axis is compared with the half
		// extents plus margin.
		if (Math.abs(plane.dot(session.axisW())) > session.halfW() + APERTURE_MARGIN
				|| Math.abs(plane.dot(session.axisH())) > session.halfH() + APERTURE_MARGIN) {
			return false;
		}
		SubLevelContainer container = SubLevelContainer.getContainer(from);
		SubLevel ship = container == null ? null : container.getSubLevel(session.ship());
		if (ship == null) {
			return false;
		}
		ParticleExtension ext = (ParticleExtension) particle;
		// Carried means the particle is tracking exactly this ship's sub-level.
		boolean carried = ext.sable$getTrackingSubLevel() == ship;
		// Particles not carried by the ship only move when they are near it.
		AABB enclosure = new AABB(ship.boundingBox().minX(), ship.boundingBox().minY(), ship.boundingBox().minZ(),
				ship.boundingBox().maxX(), ship.boundingBox().maxY(), ship.boundingBox().maxZ())
				.inflate(SHIP_MARGIN);
		if (!carried && !enclosure.contains(center)) {
			return false;
		}
		ClientLevel dest = ClientWorldLoader.getOptionalWorld(session.destDim());
		if (dest == null) {
			return false;
		}
		IEParticle owned = (IEParticle) particle;
		Vec3 velocity = new Vec3(owned.ip_getXd(), owned.ip_getYd(), owned.ip_getZd());
		if (carried) {
			// A carried particle keeps the ship's velocity at its position, per tick.
			Vector3d localBefore = ship.logicalPose().transformPositionInverse(
					new Vector3d(center.x(), center.y(), center.z()));
			// Sable's velocity at the particle's local position, divided below by 20 to turn a
			// per-second velocity into per-tick motion at 20 ticks per second.
			Vector3d vBefore = Sable.HELPER.getVelocity(from, localBefore, new Vector3d());
			velocity = velocity.add(vBefore.x / 20.0, vBefore.y / 20.0, vBefore.z / 20.0);
		}
		IPPortalSimilarity transfer = session.map();
		// Particle positions are at the bottom of the box, not its center.
		Vec3 p = transfer.mapPoint(center.subtract(0.0, particle.getBoundingBox().getYsize() * 0.5, 0.0));
		// The previous position is mapped too, so interpolated drawing does not stretch back to
		// the source world's coordinates.
		Vec3 originTail = transfer.mapPoint(new Vec3(owned.ip_getXo(), owned.ip_getYo(), owned.ip_getZo()));
		// Motion is mapped as a displacement, turned and scaled but not translated.
		Vec3 dpos = transfer.mapDisplacement(velocity);
		// Clears tracking so the particle no longer follows the ship in the destination world.
		ext.sable$setTrackingSubLevel(null, p);
		// The world is switched before setPos so the new position belongs to the destination
		// world.
		owned.ip_setWorld(dest);
		particle.setPos(p.x(), p.y(), p.z());
		owned.ip_setXo(originTail.x);
		owned.ip_setYo(originTail.y);
		owned.ip_setZo(originTail.z);
		owned.ip_setXd(dpos.x);
		owned.ip_setYd(dpos.y);
		owned.ip_setZd(dpos.z);
		return true;
	}
}
