/*
 * Builds the portal terrain for a walker on the server and hands it to IPPortalTerrain. begin
 * first ends any terrain still active. It then gathers the hull and the live leg-segment ships,
 * their far sides, and one box bounding them all. It also adds a side for each walkable portal
 * near that box that the core block is in front of. end simply ends the terrain.
 */
package velretix.imm_ptl.core.compat.sable_integration;

import dev.letitwalk.content.WalkerCoreBlockEntity;
import dev.letitwalk.walker.LegRuntime;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import velretix.imm_ptl.core.compat.IPPortalLookup;
import velretix.imm_ptl.core.compat.sable_straddle.IPStraddle;
import velretix.imm_ptl.core.compat.ship_portals.IPShipPortalAnchors;
import velretix.imm_ptl.core.portal.Portal;

/**
 * Portal terrain for let_it_walk's walker. The generic machinery lives in
 * {@link IPPortalTerrain}; this class collects the walker's ships and the portals
 * around it.
 */
public final class IPWalkerTerrain {
	/**
	 * Passed as the last argument of every portal Side built in begin.
	 */
	private static final double APPROACH_DEPTH = 32.0;
	
	/**
	 * How far around the walker's bounding box portals are looked up.
	 */
	private static final double APPROACH_REACH = 4.0;
	
	/**
	 * Boolean.getBoolean is true only when the system property is set to "true", ignoring case. It
	 * is read once at class load.
	 */
	private static final boolean DISABLED = Boolean.getBoolean("ip_aeronautics.debug.noWalkerTerrain");
	
	private IPWalkerTerrain() {
	}
	
	/**
	 * Collects the far sides of the walker's hull and leg segments and the walkable
	 * portals around it that the walker stands in front of, and begins the terrain with them.
	 */
	public static void begin(WalkerCoreBlockEntity core, ServerSubLevel hull) {
		// drop any terrain still active
		IPPortalTerrain.end(null);
		
		if (DISABLED || !IPStraddle.isAvailable() || !(core.getLevel() instanceof ServerLevel level)) {
			return;
		}
		ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
		if (container == null) {
			return;
		}
		
		// The hull always comes first. Leg segments that are missing or removed are skipped.
		List<SubLevel> ships = new ArrayList<>();
		ships.add(hull);
		for (LegRuntime leg : core.legs) {
			for (UUID id : leg.built.segments) {
				SubLevel segment = container.getSubLevel(id);
				if (segment != null && !segment.isRemoved()) {
					ships.add(segment);
				}
			}
		}
		
		List<IPPortalTerrain.Side> sides = new ArrayList<>();
		AABB around = null;
		for (SubLevel ship : ships) {
			for (IPStraddle.FarSide far : IPStraddle.farSidesOf(ship)) {
				sides.add(IPPortalTerrain.Side.of(far));
			}
			BoundingBox3dc b = ship.boundingBox();
			AABB box = new AABB(b.minX(), b.minY(), b.minZ(), b.maxX(), b.maxY(), b.maxZ());
			// around can't stay null after the loop, because ships always holds at least the hull;
			// inflate below relies on this.
			around = around == null ? box : around.minmax(box);
		}
		
		// portals around the walker that its core is in front of
		Vec3 centre = hull.logicalPose().transformPosition(Vec3.atCenterOf(core.getBlockPos()));
		for (Portal portal : IPPortalLookup.touching(level, around.inflate(APPROACH_REACH), IPWalkerTerrain::walkable)) {
			// Portals the core is behind, and portals with no destination world, add no side.
			Level dest = portal.isInFrontOfPortal(centre) ? portal.getDestinationWorld() : null;
			if (dest == null) {
				continue;
			}
			// The side faces against the portal normal and spans half the portal's width and
			// height along its two axes.
			sides.add(new IPPortalTerrain.Side(
				dest,
				IPPhysicsStaffPortals.mapOf(portal),
				portal.getOriginPos(), portal.getNormal().scale(-1),
				portal.getAxisW(), portal.getWidth() / 2,
				portal.getAxisH(), portal.getHeight() / 2,
				APPROACH_DEPTH
			));
		}
		
		IPPortalTerrain.begin(sides);
	}
	
	/**
	 * Ends the walker's terrain (see {@link IPPortalTerrain#end}).
	 */
	public static void end() {
		IPPortalTerrain.end(null);
	}
	
	/**
	 * A teleportable, mappable portal of scale 1 that is not mounted on a ship.
	 */
	private static boolean walkable(Portal portal) {
		// The scale test allows rounding: 1.00005 passes and 1.001 fails.
		return portal.getTeleportable()
			&& portal.getDestDim() != null
			&& IPPhysicsStaffPortals.isMappable(portal)
			&& Math.abs(portal.getScale() - 1) <= 1e-4
			&& !IPShipPortalAnchors.isShipMounted(portal);
	}
}
