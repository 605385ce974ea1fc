/*
 * Maps the camera back through the rendering portal, takes the nearest point of the portal to it,
 * and maps that point forward through the portal.
 */
package velretix.imm_ptl.core.render;

import net.minecraft.world.phys.Vec3;

import velretix.imm_ptl.core.portal.Portal;
import velretix.imm_ptl.core.render.context_management.PortalRendering;

/**
	The position to sample on a portal view: the point of the rendering portal
	nearest to the camera, mapped through the portal.
*/
public final class IPPortalBiomeSample {
	private IPPortalBiomeSample() {
	}
	
	public static Vec3 samplePos() {
		Portal portal = PortalRendering.getRenderingPortal();
		Vec3 camera = PortalRendering.getRenderingCameraPos();
		return portal.transformPoint(portal.getNearestPointInPortal(portal.inverseTransformPoint(camera)));
	}
}
